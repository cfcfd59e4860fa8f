/*
 * Base activity that the app's screens extend. It gives them a shared title-bar lookup and a slide
 * animation on every forward start and every back exit. It also provides a hidden loading footer
 * for lists and integer codes for photo actions and for paging modes, the paging codes also
 * serving as message codes. Subclasses call setContentView first and then initView, because
 * initView looks the title views up in the current layout. They override the empty hooks send,
 * imageClick and getDateFromNet as needed.
 */
package com.lanronex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanronex.appteacher.R;

public class BaseActivity extends Activity {

	public static final String PUBLISHSPEECH="publishspeech";//发布说说（加参数比如id）
	public static final String UPLOADPFOTO="uploadphoto";

	protected TextView titleView;
	protected Button doneBt;
	protected ImageButton imageBt;
	

	protected TextView footerTextView;

	// 拍照
	public static final int TAKE_PICTURE = 1;
	// 从相册选择照片
	public static final int SELECTPHOTOFROMABLUM = 2;
	public static final int SELECTPHOTOFROMABLUM_RESULTCODE = 3;
	// 上传照片到相册
	public static final int UPLOADPHOTOFROMABLUM = 4;
	public static final int UPLOADPHOTOFROMABLUM_RESULTCODE = 5;
	//查看大图
		public static final int SCANPHOTO=9;
		
	// 数据分页模式
	public static final int CMODE_FIRST = 6;
	public static final int CMODE_REFRESH = 7;
	public static final int CMODE_LOADMORE = 8;
	public static final int CMODE_FAIL=9;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	/**
	 * Each lookup returns null if the current layout lacks that id, so this must run after
	 * setContentView.
	 */
	protected void initView() {

		titleView = (TextView) findViewById(R.id.toptitle);
		 doneBt=(Button) findViewById(R.id.done);
		 imageBt=(ImageButton) findViewById(R.id.imagedone);
		
		
	}
	/**
	 * The public single-View signature suits an android:onClick layout attribute; it exits the
	 * same way as the Back key.
	 */
	public void back(View v){
		stopActivity();
		
	}
	public void send(View v){
	}
	public void imageClick(View v){
	}
	// 设置点击返回键之后出现左动画效果
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back closes with the slide-out animation; every other key goes to the default handling.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
			stopActivity();

				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		/**
		 * The exit animation is set right after finish so the closing screen slides out to the
		 * right.
		 */
		private void stopActivity(){
			finish();
			overridePendingTransition(R.anim.base_slide_left_in,
					R.anim.base_slide_right_out);
			
		}
		/**
		 * Overridden so every start made through this class also gets the forward slide, without
		 * each caller setting it.
		 */
		@Override
		public void startActivity(Intent intent) {
			super.startActivity(intent);
			overridePendingTransition(R.anim.base_slide_right_in,
					R.anim.base_slide_left_out);
		}

	
	/**
	 * Builds a centred full-width footer row whose footerTextView starts as GONE; AbsListView
	 * params are what a ListView footer row needs. Each call replaces the footerTextView field.
	 */
	public LinearLayout setfooterView() {
		LinearLayout linearlayout = new LinearLayout(this);

		AbsListView.LayoutParams lpparam = new AbsListView.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		linearlayout.setLayoutParams(lpparam);
		linearlayout.setGravity(Gravity.CENTER);
		footerTextView = new TextView(BaseActivity.this);
		footerTextView.setText("加载中。。。");
		footerTextView.setVisibility(View.GONE);
		footerTextView.setPadding(10, 10, 10, 10);
		footerTextView.setTextSize(16);
		linearlayout.addView(footerTextView);
		return linearlayout;
	}

	protected void getDateFromNet(int model) {

	}
	protected void print(String tag,String msg){
		
		Log.i(tag, msg);
	}

}
