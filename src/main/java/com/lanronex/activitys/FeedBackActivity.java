/*
 * Sends the text the user types as feedback, posting it together with the user's id and name to a
 * web service. A progress dialog is shown while the request runs. Both HTTP callbacks show a toast
 * and then post to the handler, which dismisses the dialog whatever the outcome.
 */
package com.lanronex.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class FeedBackActivity extends BaseActivity {

	private EditText mEditText;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_me_feedback);
		initView();
		titleView.setText("意见反馈");
		doneBt.setVisibility(View.GONE);
	}

	@Override
	protected void initView() {
		mEditText = (EditText) findViewById(R.id.feedback_content);
		pd = new ProgressDialog(this);
		pd.setMessage("请稍等。。。");
		super.initView();
	}
	
	public void sendMyOption(View v){
		// Blank text is rejected with a toast, and no request is sent.
		if(!TextUtils.isEmpty(mEditText.getText())){
			pd.show();
			send();
		}else{
			Toast.makeText(getApplicationContext(), "还什么都没说呢！", Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pd.dismiss();
		}
	};

	public void send() {
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", app.getUid());
		params.addBodyParameter("uname", app.getUname());
		// Appending "" turns the Editable into a String.
		params.addBodyParameter("content", mEditText.getText() + "");
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/InsertOpinion",
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Toast.makeText(getApplicationContext(), "您的意见我们已经收到，感谢您的合作！", Toast.LENGTH_SHORT).show();
						// The box is cleared only after success, so text that failed to send stays
						// there for another try.
						mEditText.setText("");
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "数据提交失败", Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(2);
					}
				});
	}
}
