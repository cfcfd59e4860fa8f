/*
 * Draws the ImageView's content clipped to a circle centred in the view, with a radius of half the
 * shorter side; a 100 by 60 view gives radius 30 at (50, 30).
 */
package com.lanronex.customer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to the largest circle that fits in the view.
 */
public class CircleImageView extends ImageView {

	private final Path circle = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		circle.reset();
		circle.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
		// save and restore keep the clip from affecting anything drawn after this view's content.
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		canvas.restore();
	}
}
