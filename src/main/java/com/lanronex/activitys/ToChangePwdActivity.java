/*
 * Lets a user set a new password after the mobile check, given the loginid and mobile passed in
 * the starting intent. saveChange checks that both fields are filled and match, then chengepwd
 * posts loginid, mobile and the new password. A reply whose value reads "1" opens LoginActivity
 * and closes this screen; any other value, or a network failure, only shows a toast.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class ToChangePwdActivity extends Activity {
	private EditText npwd;
	private EditText cpwd;
	private String loginid;
	private String mobile;
	private String newpassword;
	private final String chengpw = "http://service-b.example/LBBService.asmx/UpdateUserByMobile";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_fogetpwtochang);
		npwd = (EditText) findViewById(R.id.npwd);
		cpwd = (EditText) findViewById(R.id.conpwd);
		Intent intent = getIntent();
		loginid = intent.getStringExtra("loginid");
		mobile = intent.getStringExtra("mobile");
	}
	public void saveChange(View v){
		// Both fields are required before anything else is checked.
		if(TextUtils.isEmpty(npwd.getText())||TextUtils.isEmpty(cpwd.getText())){
			Toast.makeText(getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			// TextUtils.equals compares the two CharSequences character by character, so the
			// Editable objects need no conversion first.
			if(TextUtils.equals(npwd.getText(), cpwd.getText())){
				newpassword = npwd.getText().toString();
				chengepwd();
			}else{
				Toast.makeText(getApplicationContext(), "两次输入不一样", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	public void back(View v){
		stopActivity();
	}
	private void chengepwd(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginid",loginid);
		params.addBodyParameter("mobile",mobile);
		params.addBodyParameter("newpassword",newpassword);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, chengpw, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "修改失败，请确认网络已连接", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Drops everything up to the first '>', such as an XML declaration, before the
				// inner value is read.
				String result = responseInfo.result.substring(responseInfo.result.indexOf(">") + 1);
				// Takes the text between the next '>' and the last '<': for "<?xml ?><int>1</int>"
				// the first step leaves "<int>1</int>" and this gives "1"; any other text counts
				// as failure.
				if (!result.substring(result.indexOf(">") + 1, result.lastIndexOf("<")).equals("1")) {
					Toast.makeText(getApplicationContext(), "修改密码失败", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(ToChangePwdActivity.this, LoginActivity.class);
				startActivity(intent);
				Toast.makeText(getApplicationContext(), "修改密码成功", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
	private void stopActivity() {
		finish();
		overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the slide-out animation, then the default handling still
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
