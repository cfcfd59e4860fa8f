/*
 * A small replacement of the SwipeMenuListView library (com.baoyz.swipemenulistview), written from
 * this project's callers. Each row of the adapter is wrapped in a frame that also holds a hidden
 * strip of the menu's items (made by the SwipeMenuCreator when the row is first opened). Swiping a
 * row to the left shows its strip and slides the row aside, swiping right hides it; a touch
 * anywhere else closes an open menu. A tap on an item calls the OnMenuItemClickListener with the
 * adapter position (headers not counted) and the item's index; false closes the menu. Other taps
 * reach the ordinary item listeners.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.database.DataSetObserver;

public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener listener;
	private final int slop;
	private float downX, downY;
	private Row touched; // the row under the finger, while a sideways swipe is possible
	private Row opened;
	private boolean swiping, swallow;

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			swallow = false;
			touched = rowAt(ev);
			if (opened != null && (touched != opened
					|| ev.getX() < opened.getLeft() + opened.strip.getLeft())) {
				// a touch beside the open menu only closes it
				opened.close();
				swallow = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
			if (!swiping && touched != null && !swallow) {
				if (dy > slop && dy >= dx) {
					touched = null;
				} else if (dx > slop) {
					swiping = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				if (ev.getX() < downX) {
					touched.open();
				} else {
					touched.close();
				}
			}
			break;
		}
		if (swallow || swiping) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	private Row rowAt(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION) {
			return null;
		}
		View v = getChildAt(position - getFirstVisiblePosition());
		return v instanceof Row ? (Row) v : null;
	}

	/** One row: the adapter's view plus the (lazily made) menu strip at its right end. */
	private class Row extends FrameLayout implements View.OnClickListener {
		View content;
		LinearLayout strip;
		SwipeMenu menu;
		int position;

		Row() {
			super(SwipeMenuListView.this.getContext());
		}

		void setContent(View v) {
			if (v != content) {
				if (content != null) {
					removeView(content);
				}
				content = v;
				addView(v, 0);
			}
		}

		void open() {
			if (strip == null) {
				if (creator == null) {
					return;
				}
				menu = new SwipeMenu();
				creator.create(menu);
				strip = new LinearLayout(getContext());
				int i = 0;
				for (SwipeMenuItem item : menu.getMenuItems()) {
					ImageView button = new ImageView(getContext());
					button.setBackground(item.getBackground());
					if (item.getIcon() != 0) {
						button.setImageResource(item.getIcon());
					}
					button.setScaleType(ImageView.ScaleType.CENTER);
					button.setTag(i++);
					button.setOnClickListener(this);
					strip.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
							ViewGroup.LayoutParams.MATCH_PARENT));
				}
				addView(strip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
			}
			if (menu.getMenuItems().isEmpty()) {
				return;
			}
			if (opened != null && opened != this) {
				opened.close();
			}
			int width = 0;
			for (SwipeMenuItem item : menu.getMenuItems()) {
				width += item.getWidth();
			}
			strip.setVisibility(VISIBLE);
			content.setTranslationX(-width);
			opened = this;
		}

		void close() {
			if (strip != null) {
				strip.setVisibility(GONE);
			}
			content.setTranslationX(0);
			if (opened == this) {
				opened = null;
			}
		}

		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
				close();
			}
		}
	}

	/** Hands the adapter's rows out wrapped in Rows; everything else is the adapter's own. */
	private class RowAdapter extends BaseAdapter {
		private final ListAdapter adapter;

		RowAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = convertView instanceof Row ? (Row) convertView : new Row();
			row.setContent(adapter.getView(position, row.content, parent));
			row.position = position;
			row.close();
			return row;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
