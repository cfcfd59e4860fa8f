/*
 * Keeps one header view from the listener. After the list draws its rows, it redraws that header
 * at the top for the group of the first visible row.
 */
package com.lanronex.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that draws a header for the first visible group over its top edge. The
 * OnHeaderUpdateListener makes the header view once and fills it in for that group on each draw.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView {

	public interface OnHeaderUpdateListener {
		View getPinnedHeader();

		void updatePinnedHeader(View headerView, int firstVisibleGroupPos);
	}

	private OnHeaderUpdateListener listener;
	private View header;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderUpdateListener(OnHeaderUpdateListener listener) {
		this.listener = listener;
		// The header is requested once, here; passing null removes it.
		header = listener == null ? null : listener.getPinnedHeader();
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (header == null || getChildCount() == 0) {
			return;
		}
		// Maps the first visible flat position to its group, so a child row still gives its parent
		// group; a negative result means no group and no header.
		int group = getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
		if (group < 0) {
			return;
		}
		listener.updatePinnedHeader(header, group);
		// Measured to the list's exact width and its own natural height on every draw, then laid
		// out at the top left.
		header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		header.draw(canvas);
	}
}
