/*
 * Deprecated detail screen that only sets its layout, runs the base view setup and gives the done
 * button a share background.
 */
package com.lanronex.activitys;

import android.os.Bundle;

import com.lanronex.BaseActivity;
import com.lanronex.appteacher.R;

@Deprecated
public class NewsDetailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsdetail_layout);
		initView();
		doneBt.setBackgroundResource(R.drawable.sharetop);
		
	}
	@Override
	protected void initView() {
		super.initView();
	}
}
