/*
 * Static pixel conversions that multiply by a display density and round to the nearest pixel.
 */
package com.lanronex.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Conversions between dp/sp and pixels.
 */
public class DisplayUtil {

	public static int dip2px(int dip, float density) {
		// Adding 0.5 before the int cast rounds positive values to nearest: 3 dp at density 1.5 is
		// 4.5, plus 0.5 gives 5.
		return (int) (dip * density + 0.5f);
	}

	public static int dp2px(Context context, int dp) {
		return dip2px(dp, context.getResources().getDisplayMetrics().density);
	}

	public static int sp2px(int sp, float scaledDensity) {
		// Same rounding, using the scaled density so the user's font size setting applies.
		return (int) (sp * scaledDensity + 0.5f);
	}

	public static DisplayMetrics GetDisplayMetrics(Context context) {
		return context.getResources().getDisplayMetrics();
	}
}
