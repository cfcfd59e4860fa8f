/*
 * Picks the first screen from the stored login state while the welcome layout shows. It first
 * saves one seventh of the screen width on the app as the avatar size other lists use. A saved
 * username is mapped to a uid, whose per-user database is searched for a LoginInfo row; a match
 * fills the app's session fields and opens TableActivity at once, and otherwise LoginActivity
 * opens after 2 seconds. onDestroy removes any pending delayed launch.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.LoginInfo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

public class WelcomeActivity extends Activity {

	private Handler handler = new Handler();
	private SharedPreferences preferences;
	private String username;
	private String uid;
	private DbUtils db;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_welcome);
		getDefaultDisplayScreenSize();
		init();
	}
	private void init() {
		setHeaderWidth();
		preferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
		username = preferences.getString("username", "");
		if(!TextUtils.isEmpty(username)){
			// The uid is stored under a key equal to the username itself.
			uid = preferences.getString(username, "");
			try {
				// Same per-user path and database name TeachPlanActivity builds from the uid set
				// below, so both screens read the same cache.
				db = DbUtils.create(getApplicationContext(), getFilesDir()+"/"+uid, "lbb");
				LoginInfo info = db.findFirst(Selector.from(LoginInfo.class).where("uid","=",uid));
				if(info!=null){
					setApplication(info);
				}else{
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
							startActivity(intent);
							WelcomeActivity.this.finish();
							overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
						}
					}, 2000);
				}
			} catch (DbException e) {
				e.printStackTrace();
				// A database error goes to the login screen at once, skipping the 2 second delay.
				startActivity(new Intent(this, LoginActivity.class));
				finish();
			}
		}else{
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					startActivity(intent);
					WelcomeActivity.this.finish();
					overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
				}
			}, 2000);
		}
	}
	/**
	 * Copies the stored login into the app object; uid and classid set here are later used for
	 * database paths and requests, such as in TeachPlanActivity.
	 */
	private void setApplication(LoginInfo loginInfo) {
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		app.setClassid(loginInfo.getClassid());
		app.setComid(loginInfo.getComid());
		app.setImageUrl(loginInfo.getImageurl());
		app.setSex(loginInfo.getSex());
		app.setUid(loginInfo.getUid());
		app.setUname(loginInfo.getUname());
		app.setClassname(loginInfo.getClassname());
		app.setComName(loginInfo.getComName());
		Intent intent = new Intent(WelcomeActivity.this, TableActivity.class);
		startActivity(intent);
		WelcomeActivity.this.finish();
		overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
	}
//获取屏幕尺寸与密度并输出到日志
	void getDefaultDisplayScreenSize() {  
        DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
              
        int screenWidthDip = dm.widthPixels;  
        int screenHeightDip = dm.heightPixels;  
        float density = dm.density;                               // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）  
        int densityDPI = dm.densityDpi;                           // 屏幕密度（每寸像素：120/160/240/320）  
        float xdpi = dm.xdpi;  
        float ydpi = dm.ydpi;  
              
        Log.e(this.getClass().getSimpleName(), "screenWidthDip=" + screenWidthDip + "; screenHeightDip=" + screenHeightDip);  
        Log.e(this.getClass().getSimpleName(), "屏幕密度（像素比例=" + density + "; 屏幕密度（每寸像素=" + densityDPI);
	}
 public void setHeaderWidth(){
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		Display display = getWindowManager().getDefaultDisplay();
		// Integer division: a 1080 px wide display gives 154 px, used as the side of each square
		// avatar.
		app.sethWidth(display.getWidth()/7);
	}
	@Override
	protected void onDestroy() {
		// Passing null removes every pending runnable, so a delayed login launch cannot fire after
		// this activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
