/*
 * Shows the login form and refills the user name and password from the "LoginActivity" preferences
 * on every onResume, logging in at once when the stored autoLoginSuccess flag is true. login posts
 * the credentials to a web service. It parses a success response out of its XML wrapper into a
 * LoginInfo, copies that into the LeBaoBeiApp application object and its database, and sends the
 * user to TableActivity. onPause saves the current fields back to the same preferences, which
 * ForgetPwdActivity also writes to when it clears the auto-login flag.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.LoginInfo;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class LoginActivity extends Activity {
	private SharedPreferences preferences;
	private EditText username;
	private EditText pwd;
	private static final String LOGIN_TAG = "Login";
	private static final int LOGIN = 0;
	private static final int FORGET = 1;
	/**
	 * Static, but refreshed from preferences on each onResume before use.
	 */
	private static boolean autoLoginSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();

	}

	@Override
	protected void onResume() {
		// Reading here rather than in onCreate picks up changes made by ForgetPwdActivity while
		// this screen was away.
		preferences = getSharedPreferences("LoginActivity",
				Context.MODE_PRIVATE);
		username.setText(preferences.getString("username", ""));
		pwd.setText(preferences.getString("pwd", ""));
		autoLoginSuccess = preferences.getBoolean("autoLoginSuccess", false);
		if (autoLoginSuccess) {
			login();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		writePreference();
	}

	private void init() {
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);
	}

	public void doLogin(View v) {
		login();
	}

	public void doForget(View v) {
		forgetPwd();
	}

	/**
	 * 登录
	 */
	private void login() {
		String un = username.getText().toString();
		String password = pwd.getText().toString();
		// The toast shows on every attempt, including the automatic one from onResume.
		Toast.makeText(getApplicationContext(), "登陆中 请稍后", Toast.LENGTH_SHORT)
				.show();
		if (!(un == null || password == null)) {
			Log.i(LOGIN_TAG, "登陆中");
			RequestParams params = new RequestParams();
			params.addBodyParameter("loginid", un);// 登录账号
			params.addBodyParameter("password", password);// 密码

			HttpUtils http = new HttpUtils();

			http.send(HttpRequest.HttpMethod.POST,
					"http://service.example/LBBService.asmx/CheckLogin", params,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// 请求成功，解析返回结果
							LeBaoBeiApp.isFirstLogin = false;
							Log.i(LOGIN_TAG, "登陆成功");

							String result = responseInfo.result;

							Log.i(LOGIN_TAG, result);
							// 没有返回结果时认为用户名或密码输入错误
							if (result.indexOf("[") == -1) {
								Toast.makeText(getApplicationContext(),
										"密码错误,请重新输入", Toast.LENGTH_SHORT).show();

							} else {// 成功登陆则跳转到下一界面
								// Peels the response in four steps: past the XML declaration, to
								// the root element's text, inside the outermost braces, then
								// inside the outermost brackets. For a root text of
								// {"d":[{"uid":"7"}]} this gives {"uid":"7"}, a single object that
								// Gson maps to LoginInfo.
								String afterDeclaration = result
										.substring(result.indexOf(">") + 1);
								String rootText = afterDeclaration.substring(afterDeclaration.indexOf(">") + 1,
										afterDeclaration.lastIndexOf("<"));
								String inBraces = rootText.substring(rootText.indexOf("{") + 1,
										rootText.lastIndexOf("}"));
								String json = inBraces.substring(inBraces.indexOf("[") + 1,
										inBraces.lastIndexOf("]"));

								Gson gson = new Gson();
								LoginInfo loginInfo = gson.fromJson(json,
										LoginInfo.class);

								if (!username.getText().equals(
										preferences.getString("username", ""))) {
									setApplication(loginInfo);
								}
								// Opening TableActivity finishes this activity, so pressing back
								// there does not return to the login form.
								openActivity(LOGIN);
								Log.i(LOGIN_TAG, loginInfo.getUname());
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							Toast.makeText(getApplicationContext(), "登录失败",
									Toast.LENGTH_SHORT).show();
							Log.i(LOGIN_TAG, "登录失败:" + msg);
						}
					});
		}
		Log.i(LOGIN_TAG, "点击登录");
	}

	/**
	 * 把登陆信息配置到程序当中
	 * 
	 * @param loginInfo
	 */
	private void setApplication(LoginInfo loginInfo) {
		// Other code reading these fields from LeBaoBeiApp depends on this copy; createDbUtil must
		// run before app.db is used below.
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		app.setClassid(loginInfo.getClassid());
		app.setComid(loginInfo.getComid());
		app.setImageUrl(loginInfo.getImageurl());
		app.setSex(loginInfo.getSex());
		app.setUid(loginInfo.getUid());
		app.setUname(loginInfo.getUname());
		app.setClassname(loginInfo.getClassname());
		app.setComName(loginInfo.getComName());
		app.createDbUtil();
		try {
			app.db.createTableIfNotExist(LoginInfo.class);
			// The row is saved only when no record with this uid exists, so repeated logins do not
			// duplicate it; a database error is only printed.
			LoginInfo info=app.db.findById(LoginInfo.class, loginInfo.getUid());
			if(info==null)
			app.db.save(loginInfo);
		} catch (DbException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 切换activity方法
	 * 
	 * @param i
	 *            activity标识
	 */
	private void openActivity(int i) {
		Intent intent = new Intent();
		// LOGIN opens TableActivity and FORGET opens ForgetPwdActivity; either way this activity
		// finishes and slides out to the left.
		switch (i) {

		case LOGIN:
			intent.setClass(getApplicationContext(), TableActivity.class);

			break;
		case FORGET:
			intent.setClass(getApplicationContext(), ForgetPwdActivity.class);

			break;
		default:
			break;
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);

	}

	/**
	 * 忘记密码
	 */
	private void forgetPwd() {
		openActivity(FORGET);

	}

	/**
	 * 写入配置文件
	 */
	private void writePreference() {

		preferences = getSharedPreferences("LoginActivity",
				Context.MODE_APPEND);
		LeBaoBeiApp application = (LeBaoBeiApp) getApplication();
		SharedPreferences.Editor editor = preferences.edit();
		// Besides the last user name and password, the uid currently held by the application is
		// stored under a key equal to the user name, so one such entry builds up per login name.
		editor.putString("username", username.getText().toString());
		editor.putString(username.getText().toString(), application.getUid());
		editor.putString("pwd", pwd.getText().toString());
		editor.commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 跳转至注册页面
	 * 
	 * @param v
	 */
	public void doSignin(View v) {
		// Unlike openActivity, this does not finish, so pressing back returns to the login form.
		Intent intent = new Intent(this, SignInActivity.class);
		startActivity(intent);
	}
}
