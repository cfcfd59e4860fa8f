/*
 * Drives the password-recovery screen: it prefills the user name saved by the login screen, asks a
 * web service to text a verification code to the entered phone number, and lets the user continue
 * to ToChangePwdActivity only once the typed code matches the returned one. The isRequestYZM flag
 * ties the steps together: onClick sets it before the request, and a network failure or the end of
 * the 60-second countdown clears it. getPwd refuses to proceed while it is false. A background
 * countdown thread reports to the main-thread handler, which alone touches the button, and both
 * exits clear the saved auto-login flag before returning to LoginActivity.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 找回密码界面的各种事件
 */
public class ForgetPwdActivity extends Activity implements View.OnClickListener {
	private EditText username, cellphone, yzm;
	private ImageView view;
	private Button yzmBt;
	private SharedPreferences preferences;
	/**
	 * True from the moment a code is requested until the request fails or the countdown ends; it
	 * blocks repeat requests and is also required by getPwd.
	 */
	private boolean isRequestYZM;// 是否请求验证码
	/**
	 * Stays null until a request succeeds, so getPwd cannot match any typed code before then.
	 */
	private String checkCode;// 服务器发送的验证码
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * yzmBt even though the countdown runs on another thread; what 0 carries the seconds left in
	 * arg1, and what 1 ends the countdown.
	 */
	private Handler handler = new Handler() {
		// 接收计时器发送的信息 修改获取验证码按钮的字符
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				yzmBt.setText("  还有" + msg.arg1 + "秒");
			}
			if (msg.what == 1) {
				yzmBt.setText("");
				// Clearing the flag allows a new code to be requested, but it also makes getPwd
				// reject a code that matched before.
				isRequestYZM = false;
				yzmBt.setEnabled(true);
				yzmBt.setBackgroundResource(R.drawable.getcheckcode);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_forgetpwd);
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		username = (EditText) findViewById(R.id.for_uname);
		cellphone = (EditText) findViewById(R.id.for_pnum);
		// 填入上次的用户名
		preferences = getSharedPreferences("LoginActivity",
				Context.MODE_PRIVATE);
		username.setText(preferences.getString("username", ""));
		yzm = (EditText) findViewById(R.id.for_checkcode);
		yzmBt = (Button) findViewById(R.id.get_checkcode);
		view = (ImageView) findViewById(R.id.imageView1);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		// Width and height both use a fifth of the screen width, so the image stays square at any
		// density.
		params.width = display.getWidth() / 5;
		params.height = display.getWidth() / 5;
		view.setLayoutParams(params);// 修改屏幕密度不同的手机显示效果

		yzmBt.setOnClickListener(this);
		isRequestYZM = false;// 一个状态锁 保证不会多次请求验证码
	}

	protected void onResume() {
		// An UNSPECIFIED spec lets yzm report its natural height, which is then given to the
		// button so the two line up.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		yzm.measure(w, h);
		int height = yzm.getMeasuredHeight();
		yzm.getMeasuredWidth();
		yzmBt.setHeight(height);

		super.onResume();
	}

	/* 后退按钮事件 */
	public void back(View v) {
		// Resets autoLoginSuccess so LoginActivity does not log in again in its onResume.
		writePreference();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.base_slide_left_in,
				R.anim.base_slide_right_out);

	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * 点击下一步
	 * 
	 * @param v
	 */
	public void getPwd(View v) {
		// Any missing field, no pending code or a mismatched code lands here, and the checks below
		// pick one message. None shows when all fields are filled but no code is pending.
		if (TextUtils.isEmpty(username.getText())
				|| TextUtils.isEmpty(cellphone.getText())
				|| TextUtils.isEmpty(yzm.getText()) || isRequestYZM == false
				|| !TextUtils.equals(yzm.getText(), checkCode)) {// 检验信息是否完整、验证码是否正确
			if (TextUtils.isEmpty(username.getText())// 判断是否用户名未输入
					&& !TextUtils.isEmpty(cellphone.getText())) {
				toast("用户名不能为空");
			}
			if (!TextUtils.isEmpty(username.getText())// 判断是否手机号未输入
					&& TextUtils.isEmpty(cellphone.getText())) {
				toast("手机号不能为空");
			}
			if (TextUtils.isEmpty(username.getText())//判断是否都未输入
					&& TextUtils.isEmpty(cellphone.getText())) {
				toast("用户名和手机号不能为空");
			}
			if (!TextUtils.isEmpty(username.getText())
					&& !TextUtils.isEmpty(cellphone.getText())//验证码未输入 
					&& TextUtils.isEmpty(yzm.getText())) {
				toast("请输入验证码");
			}
			if (!TextUtils.isEmpty(username.getText()) && !TextUtils.isEmpty(cellphone.getText())
					&& !TextUtils.isEmpty(yzm.getText()) && isRequestYZM) {
				toast("验证码错误");
			}

		} else {
			// 处理提交逻辑

			Intent intent = new Intent(this, ToChangePwdActivity.class);
			// ToChangePwdActivity receives the login name and phone under the keys loginid and
			// mobile; this activity stays open underneath.
			intent.putExtra("loginid", username.getText().toString());
			intent.putExtra("mobile", cellphone.getText().toString());
			startActivity(intent);

		}

	}

	public void onClick(View v) {

		if (v.getId() == R.id.get_checkcode) {
			if (!isRequestYZM && !TextUtils.isEmpty(username.getText())
					&& !TextUtils.isEmpty(cellphone.getText())
					&& TextUtils.equals(username.getText(), cellphone.getText())) {
				// Set before the request is sent, so a second tap during the round trip is
				// ignored.
				isRequestYZM = true;
				yzmBt.setEnabled(false);

				toast("验证码已发送，请注意查收");

				// 请求验证码
				requestCheckCode();
			} else {
				toast("请输入用户名或电话号码");
			}

		}
	}

	/**
	 * 自定义Toast
	 * 
	 * @param string
	 *            显示内容
	 */
	private void toast(String string) {
		Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
				.show();

	}

	/**
	 * 发送获取验证码请求
	 */
	private void requestCheckCode() {

		if (!TextUtils.isEmpty(username.getText())// 信息完整的前提下
				&& !TextUtils.isEmpty(cellphone.getText())) {

			RequestParams params = new RequestParams();// 设置参数
			// Only the phone number is sent; the user name is not part of the request.
			params.addBodyParameter("mobile", cellphone.getText().toString());// 移动电话号码

			HttpUtils utils = new HttpUtils();// 创建请求
			utils.send(HttpRequest.HttpMethod.POST,
					"http://service.example/LBBService.asmx/sendMobile", params,
					new RequestCallBack<String>() {// 回调函数

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Drops everything up to the first '>' and then keeps the text between
							// the next '>' and the last '<'; for example, a body of <?xml
							// version="1.0"?><string>4821</string> yields a checkCode of 4821.
							String result = responseInfo.result.substring(responseInfo.result.indexOf(">") + 1);
							checkCode = result.substring(result.indexOf(">") + 1, result.lastIndexOf("<"));
							// The countdown starts only on success; on failure the button is
							// re-enabled right away instead.
							startTimer();// 发送为success的状态码开始计时
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							toast("发送失败，请检查网络");
							// Clearing the flag here is what allows a retry after a network
							// failure.
							isRequestYZM = false;
							yzmBt.setEnabled(true);
						}

					});

		}

	}

	private void startTimer() {
		yzmBt.setBackgroundColor(Color.argb(50, 0, 0, 0));

		new Thread() {// 创建线程
			public void run() {
				// Sends 60, 59 … 1 at one-second steps, so the button counts down to 1 before the
				// reset message arrives about a minute after the code was received.
				for (int i = 60; i > 0; i--) {// 倒计时60秒，发送对应的整型变量给handler处理并显示
					Message message = new Message();
					message.arg1 = i;// 传递变量
					message.what = 0;// 作为判断依据的标志
					handler.sendMessage(message);
					try {
						sleep(1000);// 计时间隔定为1秒
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Message 1 restores the button and clears isRequestYZM, which expires the
				// received code for getPwd.
				handler.sendEmptyMessage(1);
				super.run();
			}

		}.start();

	}

	/**
	 * 返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same exit as back(): clear the auto-login flag, return to LoginActivity and finish.
			writePreference();
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(R.anim.base_slide_left_in,
					R.anim.base_slide_right_out);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 写入配置文件
	 */
	private void writePreference() {

		SharedPreferences preferences = getSharedPreferences("LoginActivity",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		// Only this one key changes; the user name and password saved by LoginActivity are kept.
		editor.putBoolean("autoLoginSuccess", false);
		editor.commit();

	}
}
