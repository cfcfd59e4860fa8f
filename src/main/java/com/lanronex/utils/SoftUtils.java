/*
 * Shows or hides the on-screen keyboard, either through InputMethodManager or by setting an
 * activity window's soft input mode.
 */
package com.lanronex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SoftUtils {

	public static void hideSoft(View v,Context c){
		
		InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);   
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0); 
	}
	public static void hideSoft(Activity c){
		// Keeps the keyboard hidden when the window gains focus, rather than closing one right
		// now.
		c.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	/**
	 * 显示软键盘
	 * @param c
	 */
	public static void showSoft(Context c){
		InputMethodManager imm = (InputMethodManager)c.getSystemService(Context.INPUT_METHOD_SERVICE);   
		// Toggles, so a keyboard already on screen is hidden instead.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); 
	}
	
}
