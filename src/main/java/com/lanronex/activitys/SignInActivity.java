/*
 * Registers a new account from a form holding a user name, phone number, password and an SMS check
 * code. getCheckCode posts the phone number and stores the code the server returns in checkCode. A
 * TextWatcher on the code field compares each edit with that code and sets isCheck. signIn checks
 * the fields in order, toasting the first problem, then posts the form through network; a reply of
 * "1" goes through handler to close the screen. The progress dialog pd is built once in onCreate
 * and shared by both requests.
 */
package com.lanronex.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class SignInActivity extends BaseActivity implements DialogInterface.OnCancelListener {
	private EditText username;
	private EditText checkcode;
	private EditText phone;
	private EditText password;
	private EditText confirmpassword;
	private ImageView checkcodeImage;
	ProgressDialog pd;
	private String checkCode;
	/**
	 * True only while the typed code equals the last code received; signIn reads it.
	 */
	boolean isCheck;
	/**
	 * Handles message -1, which network sends when the server answers "1": it shows the success
	 * toast and finishes the activity. Other what values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
				finish();
				break;// 注册完成
			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.signin_layout);
		super.onCreate(savedInstanceState);
		initView();
		// Called directly, not through showDialog, only to build pd, and its return value is
		// discarded. getCheckCode and the request callbacks use pd, so it must exist before any
		// button is pressed.
		onCreateDialog(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		pd = new ProgressDialog(this);
		pd.setMessage("请稍候...");
		// The back key and touches outside cannot close pd; only the request callbacks dismiss it.
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.setOnCancelListener(this);
		return super.onCreateDialog(id);
	}

	/**
	 * 
	 * 方法功能:初始化控件<br>
	 * 参数:<br>
	 * 返回类型:<br>
	 */
	@Override
	protected void initView() {
		super.initView();
		username = (EditText) findViewById(R.id.signin_username);
		phone = (EditText) findViewById(R.id.signin_phone);
		checkcode = (EditText) findViewById(R.id.signin_checkcode);
		password = (EditText) findViewById(R.id.signin_password);
		confirmpassword = (EditText) findViewById(R.id.signin_confirmpassword);
		checkcodeImage = (ImageView) findViewById(R.id.signin_checkcode_image);
		checkcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Before any code arrives checkCode is null, so equals fails and isCheck stays
				// false. Emptying the field also clears isCheck, even after a match.
				if (!TextUtils.isEmpty(s) && TextUtils.equals(s, checkCode)) {
					checkcodeImage.setImageResource(R.drawable.checkcode_right);
					isCheck = true;
				} else {
					isCheck = false;
					checkcodeImage.setImageResource(R.drawable.checkcode);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 
	 * 事件处理:点击按钮，注册账户<br>
	 * 参数:@param v<br>
	 * 返回类型:void<br>
	 */
	public void signIn(View v) {
		// The checks run in a fixed order and only the first failing one is toasted; with both the
		// user name and password empty, only the user name message appears.
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(username.getText())) {
			if (!TextUtils.isEmpty(checkcode.getText())) {
				if (isCheck) {
					if (!TextUtils.isEmpty(phone.getText())) {
						if (!TextUtils.isEmpty(password.getText())) {
							if (TextUtils.equals(password.getText(), confirmpassword.getText())) {
								params.addBodyParameter("uname", username.getText().toString());
								params.addBodyParameter("password", password.getText().toString());
								params.addBodyParameter("mobile", phone.getText().toString());
								// email and imageurl are sent empty and sex is fixed, because the
								// form has no fields for them.
								params.addBodyParameter("email", "");
								params.addBodyParameter("sex", "男");
								params.addBodyParameter("imageurl", "");
								pd.setMessage("注册中请稍候...");
								network(params);
							} else
								toast("两次密码输入不一样");
						} else
							toast("密码不能为空");
					} else
						toast("手机号码不能为空");
				} else
					toast("验证码错误");
			} else
				toast("验证码不能为空");
		} else
			toast("用户名不能为空");
	}

	private void toast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取验证码
	 * 
	 * @param v
	 */
	public void getCheckCode(View v) {
		// Without a phone number no request is made and pd is not shown.
		if (!TextUtils.isEmpty(phone.getText())) {
			pd.setMessage("验证码发送中");
			pd.show();
			requestCheckCode();
		} else {
			toast("请输入手机号");
		}

	}

	private void network(RequestParams params) {
		// 5000 is the connection timeout in milliseconds.
		HttpUtils http = new HttpUtils(5000);
		http.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/InsertUser", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i(getClass().getSimpleName(), "result fail " + msg);
				pd.dismiss();
				toast("注册失败,请检查网络");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// The reply is a string wrapped in XML. For <?xml version="1.0"?><string
				// xmlns="x">1</string>, the first cut drops the declaration. The second keeps the
				// text between the next '>' and the last '<', giving "1".
				result = result.substring(result.indexOf(">") + 1);
				result = result.substring(result.indexOf(">") + 1, result.lastIndexOf("<"));
				pd.dismiss();
				// Any reply other than "1" or "2" only dismisses pd and shows no message.
				if (result.equals("1"))
					handler.sendEmptyMessage(-1);
				if (result.equals("2"))
					toast("改电话号码已经注册，请直接登录");
			}
		});
	}

	/**
	 * Registered on pd in onCreateDialog; no action is taken.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

	}

	/**
	 * 
	 * 事件处理:网络请求获取验证信息<br>
	 * 参数:<br>
	 * 返回类型:void<br>
	 */
	private void requestCheckCode() {
		RequestParams param = new RequestParams();
		param.addBodyParameter("mobile", phone.getText().toString());
		HttpUtils http = new HttpUtils(5000);
		http.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/sendMobile", param, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				result = result.substring(result.indexOf(">") + 1);
				// Same unwrapping as in network. The extracted text becomes checkCode, which the
				// watcher compares with later edits. A field that already holds text is not
				// checked again until it changes.
				checkCode = result.substring(result.indexOf(">") + 1, result.lastIndexOf("<"));
				pd.dismiss();
				Toast.makeText(getApplicationContext(), "验证码已发送，请注意查收", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				Log.i(getClass().getSimpleName(), "fail" + msg);
				pd.dismiss();
				toast("发送失败，请检查网络");
			}
		});

	}
}
