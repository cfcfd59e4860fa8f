/*
 * A small replacement of the SwipeMenuListView library's SwipeMenuCreator, written from this
 * project's callers: fills the menu of one row.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
