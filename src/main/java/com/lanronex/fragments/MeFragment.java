/*
 * Shows the user's profile page: a header image sized from the app's width, the user's name, and
 * entries that open the contacts, personal info, password change, settings and feedback screens.
 * onCreateView inflates the layout and init wires up the views and listeners. initImageLoader must
 * run before getHeader or onResume use the shared ImageLoader and options. Every tap goes through
 * onClick, which picks a method by view id; each of those starts the next screen with a slide
 * transition. Logging out asks for confirmation, then clears the auto-login flag, closes the app's
 * database helper, opens the login screen and broadcasts "unlogin".
 */
package com.lanronex.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.ChangePwdActivity;
import com.lanronex.activitys.ContactsActivity;
import com.lanronex.activitys.FeedBackActivity;
import com.lanronex.activitys.LoginActivity;
import com.lanronex.activitys.MeInformation;
import com.lanronex.activitys.MySettings;
import com.lanronex.appteacher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class MeFragment extends Fragment  implements View.OnClickListener{
	
	private static final String TAG="MeFragment";
	/**
	 * Root view inflated in onCreateView; init finds every child view in it, so it must be set
	 * before init runs.
	 */
	private View me;
	private TextView contact;
	private TextView information;
	private TextView changePwd;
	private TextView settings;
	private TextView feedback;
	private ImageView pro;
	private TextView uName;
	/**
	 * Logout confirmation dialog, kept in a field so stopActivity can dismiss it after the
	 * positive button is pressed.
	 */
	private Dialog dialog;
	private Button tuichu;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the framework adds the returned view to the container
		// itself.
		me=inflater.inflate(R.layout.layout_me, container, false);
		init();
		return me;
	}
	
	/**
	 * Reloads the header from the app's current image URL each time the fragment comes back to the
	 * front, so a picture changed on another screen shows here; unlike getHeader, this skips the
	 * local-file lookup.
	 */
	@Override
	public void onResume() {
		LeBaoBeiApp app=(LeBaoBeiApp) this.getActivity().getApplication();
		imageLoader.displayImage(app.getImageUrl(), pro, options);
		super.onResume();
	}
	
	/**
	 * Must run after me is inflated, since it looks up views in it; imageLoader is created first
	 * because getHeader below needs it.
	 */
	private void init() {
		initImageLoader();
		contact=(TextView) me.findViewById(R.id.tongxunlu);
		information=(TextView) me.findViewById(R.id.gerenziliao);
		changePwd=(TextView) me.findViewById(R.id.xiugaimima);
		settings=(TextView) me.findViewById(R.id.xitongguanli);
		feedback=(TextView) me.findViewById(R.id.yijianfankui);
		tuichu=(Button) me.findViewById(R.id.tuichu);
		pro=(ImageView) me.findViewById(R.id.userheader);
		uName=(TextView) me.findViewById(R.id.wo_username);
		LeBaoBeiApp	app=(LeBaoBeiApp)getActivity().getApplication();
		// The cast needs the header's parent in layout_me to be a RelativeLayout, or it throws
		// ClassCastException. The header becomes a square of gethWidth()*8/7 in integer math: a
		// value of 70 gives 560/7 = 80 pixels per side.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pro.getLayoutParams();
		params.width = app.gethWidth()*8/7;
		params.height = app.gethWidth()*8/7;
		pro.setLayoutParams(params);
		getHeader(app.getImageUrl(), pro);
		contact.setOnClickListener(this);
		uName.setText(app.getUname());
		settings.setOnClickListener(this);
		changePwd.setOnClickListener(this);
		information.setOnClickListener(this);
		tuichu.setOnClickListener(this);
		feedback.setOnClickListener(this);
		
	}
	/**
	 * Shows ic_default while loading or for an empty URI and ic_error on failure, respects EXIF
	 * orientation, and decodes as RGB_565, which uses two bytes per pixel instead of four.
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(true)// 是否緩存都內存中
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	@Deprecated
	protected void getHeader(String imgurl, ImageView img) {
		File file = new File("mnt/sdcard/lebaobei/img/portrait");
		if (!file.exists()) {
			file.mkdirs();
		}
		File localFile = new File(file,
				imgurl.substring(imgurl.lastIndexOf("/") + 1));
		if (localFile.exists()) {
			String url=ImageDownloader.Scheme.FILE.wrap(localFile.getAbsolutePath());
			imageLoader.displayImage(url, pro, options);
		}else {
			imageLoader.displayImage(imgurl, pro, options);
		}
	}
	@Override
	public void onClick(View v) {
		// Ids with no case fall to default and do nothing; only the views registered in init send
		// clicks here.
		switch (v.getId()) {
		case R.id.tongxunlu:
			tongxunlu();
			break;
		case R.id.gerenziliao:
			information();
			break;
		case R.id.xiugaimima:
			changePwd();
			break;
		case R.id.yijianfankui:
			feedBack();
			break;
		case R.id.xitongguanli:
			xitongguanli();
			break;
		case R.id.tuichu:
			showDialog();
			break;
		default:
			break;
		}
	}
	//通讯录
	public void tongxunlu(){
		startActivity(new Intent(getActivity(), ContactsActivity.class));
		// Called right after startActivity so that the new screen slides in from the right while
		// this one slides out to the left.
		getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		print("跳转到通讯录");
	}
	//个人资料
	public void information(){
		startActivity(new Intent(getActivity(), MeInformation.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		print("跳转到个人信息");
	}
	public void xitongguanli(){
		startActivity(new Intent(getActivity(), MySettings.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		print("跳转到系统管理");
	}
	public void feedBack(){
		startActivity(new Intent(getActivity(), FeedBackActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		print("跳转到意见反馈");
	}
	
	//修改密码
	private void changePwd(){
		startActivity(new Intent(getActivity(), ChangePwdActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		print("跳转到更改密码");
	}
	
	/**
	 * commit writes synchronously, so autoLoginSuccess is false on disk before the positive-button
	 * handler goes on to stopActivity and the login screen opens.
	 */
	private void unLogin() {
		SharedPreferences autologinPrefs = this.getActivity()
				.getSharedPreferences("LoginActivity", Context.MODE_APPEND);
		SharedPreferences.Editor autologinEditor = autologinPrefs.edit();
		autologinEditor.putBoolean("autoLoginSuccess", false);
		
		autologinEditor.commit();
	}
	/**
	 * The negative button's listener is empty because AlertDialog dismisses itself when either
	 * button is pressed, so cancelling only closes it.
	 */
	private void showDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setTitle("确认退出");
		  builder.setMessage("确认退出登录状态，将返回登陆界面，请确认!");
		  builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Order matters: the auto-login flag is cleared before stopActivity starts the
				// login screen.
				unLogin();
				stopActivity();
			
			}
		});
		  builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		   dialog=builder.create();
		  dialog.show();
		
	}
	/**
	 * Reads the dialog field, so it is only reached from the positive button after showDialog has
	 * created that dialog. The host activity is not finished here.
	 */
	private void stopActivity(){
		 dialog.dismiss();
		 LeBaoBeiApp app=(LeBaoBeiApp) getActivity().getApplication();
		 app.closeDbUtil();
		 startActivity(new Intent(getActivity(), LoginActivity.class));
		 getActivity().sendBroadcast(new Intent("unlogin"));
	}
	private void print(String s) {
		Log.i(TAG, s);
	}
}
