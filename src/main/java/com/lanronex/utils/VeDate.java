/*
 * Date helpers that read the clock through Calendar in the device's default time zone.
 */
package com.lanronex.utils;

import java.util.Calendar;

/**
 * Date helpers.
 */
public class VeDate {

	/** The current hour of the day, 0-23. */
	public static int getHour() {
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}
}
