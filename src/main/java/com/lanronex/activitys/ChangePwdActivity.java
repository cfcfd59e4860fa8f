/*
 * Changes the user's password. saveChange checks that all three fields are filled and that the new
 * password matches its confirmation. submit then posts the stored login id with the old and new
 * passwords. When the server returns "1", it clears the auto-login flag, opens LoginActivity,
 * finishes this screen and broadcasts "unlogin". The login id is read from the same
 * "LoginActivity" preferences file that writePreaference updates.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class ChangePwdActivity extends Activity{
	private EditText oriPwd,newPwd,conPwd;
	private LeBaoBeiApp app;
	private String loginid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_me_changepw);
		initView();
	}
	private void initView() {
		oriPwd = (EditText) this.findViewById(R.id.orpwd);
		newPwd = (EditText) this.findViewById(R.id.npwd);
		conPwd = (EditText) this.findViewById(R.id.conpwd);
		app = ((LeBaoBeiApp)this.getApplication());
		SharedPreferences preferences = getSharedPreferences("LoginActivity", Context.MODE_PRIVATE);
		// Holds an empty string if no username was ever stored.
		loginid = preferences.getString("username", "");
	}
	public void saveChange(View v){
		if (TextUtils.isEmpty(oriPwd.getText())) {
			Toast.makeText(getApplicationContext(), "原密码不能为空", Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(newPwd.getText())) {
			Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
		}else if (TextUtils.isEmpty(conPwd.getText())) {
			Toast.makeText(getApplicationContext(), "确认密码不能为空", Toast.LENGTH_SHORT).show();
		}
		else{
			// Compares the text of the two fields by content, not by object identity.
			if (TextUtils.equals(conPwd.getText(), newPwd.getText())) {
				submit(oriPwd.getText().toString(),newPwd.getText().toString());
			}else{
				Toast.makeText(getApplicationContext(), "两次输入的密码不一样请重新输入", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	private void submit(String oriPwd, String newPwd) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginid", loginid);
		params.addBodyParameter("oldpassword", oriPwd);
		params.addBodyParameter("newpassword", newPwd);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://portal.example/LBBService.asmx/UpdateUserPassword", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "访问服务器失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// skip the XML declaration, then take the text of the root element
				String resultrb = result.substring(result.indexOf(">")+1);
				String resultre = resultrb.substring(resultrb.indexOf(">")+1,resultrb.lastIndexOf("<"));
				if (resultre.equals("1")) {
					Toast.makeText(getApplicationContext(), "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
					// The auto-login flag is cleared before leaving for the login screen.
					writePreaference();
					backToLogin();
				}else{
					Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
	}
	
	public void back(View v){
		stopActivity();
	}
	private void stopActivity(){
		this.finish();
		this.overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	
	private void backToLogin(){
		Intent intent = new Intent(ChangePwdActivity.this,LoginActivity.class);
		startActivity(intent);
		finish();
		// Sent after finish, so other components listening for "unlogin" can react to the logout.
		sendBroadcast(new Intent("unlogin"));
	}
	/**
	 * The back key goes through stopActivity so it plays the same slide animation as the back
	 * button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int keycode = event.getKeyCode();
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			stopActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	private void writePreaference(){
		// Sets autoLoginSuccess to false, so later reads of that flag in this preferences file see
		// false.
		SharedPreferences preferences = getSharedPreferences("LoginActivity", Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("autoLoginSuccess", false);
		editor.commit();
	}
}
