/*
 * A progress dialog whose back key closes it and also finishes a linked activity with a slide-out
 * transition.
 */
package com.lanronex.customer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.lanronex.appteacher.R;

public class BackProgressDialog extends ProgressDialog{

	private Context mContext;
	private Activity mActivity;
	public BackProgressDialog(Context context) {
		super(context);
		mContext=context;
	}
	
	public void setActivity(Activity a){
		mActivity=a;
	}
	
	/**
	 * setActivity must be called first, because this finishes that activity.
	 */
	public void onBackPressed(){
		dismiss();
		mActivity.finish();
		mActivity.overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
}
