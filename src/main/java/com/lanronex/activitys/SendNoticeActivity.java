/*
 * Lets a teacher write a notice and send it over the app's socket connection, either to the whole
 * class or to chosen recipients. On create it registers a broadcast receiver and sends a login
 * message in the background. send() checks the title and content, then opens
 * SendNoticeTypeActivity for a result. The returned result code picks the class or single path,
 * each of which builds one "key:value" string and passes it with the handler to
 * SocketThreadManager on a new thread. Outcomes come back through the handler or the broadcast,
 * and both act only while the progress dialog is showing.
 */
package com.lanronex.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.socket.SocketThreadManager;

public class SendNoticeActivity extends BaseActivity {
	private EditText title, content;
	private Dialog dialog;
	private ProgressBar bar;
	private TextView text;
	/**
	 * These codes serve twice: as handler message codes and as the result codes from
	 * SendNoticeTypeActivity, where 1 means whole class and 2 means selected recipients.
	 */
	private static final int SendFail = 0;
	private static final int SendSuccess = 1;
	private static final int SendResult = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_index_notice_sendnotice);
		initView();
		setTextWatcher();
		titleView.setText("发送通知");

		// 注册发送通知结果广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanronex.socket.BC");
		// Only senders holding this package's ".permission.SOCKET" permission can deliver here;
		// the registration must be paired with the unregister in onDestroy.
		registerReceiver(receiver, filter, getPackageName() + ".permission.SOCKET", null);

		// Socket I/O runs on a worker thread, not the UI thread; this first message logs the user
		// in, with receiver id 110 and an empty token.
		new Thread() {

			public void run() {
				LeBaoBeiApp app = ((LeBaoBeiApp) getApplication());
				// Fields are joined with no separator, so uid 7 and name "li" give
				// "sid:7sn:lirid:110rn:..." and the receiving side must split on the key labels.
				String sends = "sid:" + app.getUid() + "sn:" + app.getUname()
						+ "rid:110" + "rn:" + "服务器" + "c:" + "login" + "token:"
						+ "" + "type:";

				SocketThreadManager.sharedInstance().sendMsg(sends.getBytes(),
						handler);
			}

		}.start();

	}

	/**
	 * 给控件设置监听
	 */
	private void setTextWatcher() {
		title.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 标题字长限制50，超出删除
				if (title.getText().length() > 50) {
					title.getText().delete(50, title.getText().length());
					title.setTextKeepState(title.getText());
					Toast.makeText(getApplicationContext(), "标题过长",
							Toast.LENGTH_SHORT).show();
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
		content.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 内容字长限制1000，超出删除
				if (content.getText().length() > 1000) {
					// Same cap as the title, at 1000 characters; the extra text is removed and a
					// toast is shown.
					content.getText().delete(1000, content.getText().length());
					content.setTextKeepState(content.getText());
					Toast.makeText(getApplicationContext(), "内容过多",
							Toast.LENGTH_SHORT).show();
				}

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {

			}

		});
	}

	@Override
	protected void initView() {
		title = (EditText) findViewById(R.id.sendnotice_title);
		content = (EditText) findViewById(R.id.sendnotice_content);
		initdialog();

		super.initView();
	}

	/**
	 * 跳转到下一个activity,回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 sends to the class; result 2 sends to the picked recipients from the returned
		// extras; any other code, such as a cancelled picker, sends nothing.
		if (resultCode == SendSuccess) {
			dialog.show();
			sendClassNotice();
		}
		if (resultCode == SendResult) {
			dialog.show();
			// For code 2 the picker always attaches an intent holding both extras, so data is not
			// null on this path.
			sendSingleNotice(data.getStringExtra("namelist"),
					data.getStringExtra("idList"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 发通知---传递到下个页面
	 */
	@Override
	public void send(View v) {
		// The two checks are separate, so an empty title and an empty content each show a toast.
		if (TextUtils.isEmpty(title.getText()))
			Toast.makeText(getApplicationContext(), "标题不能为空",
					Toast.LENGTH_SHORT).show();
		if (TextUtils.isEmpty(content.getText()))
			Toast.makeText(getApplicationContext(), "内容不能为空",
					Toast.LENGTH_SHORT).show();
		if (!TextUtils.isEmpty(title.getText())
				&& !TextUtils.isEmpty(content.getText())) {
			Intent intent = new Intent(this, SendNoticeTypeActivity.class);
			startActivityForResult(intent, 1);
		}

	}

	/**
	 * 发送中的进度条
	 */
	private void initdialog() {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View v = View.inflate(this, R.layout.customerdialog_progress, null);
		bar = (ProgressBar) v.findViewById(R.id.progressdialog_pgb);
		text = (TextView) v.findViewById(R.id.progressdialog_text);
		dialog.setContentView(v);
		// Back can cancel the dialog, but touches outside cannot; once cancelled, isShowing is
		// false and later send results are ignored.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		text.setText("通知发送中。。。");

	}

	/**
	 * 接受返回结果
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SendFail:
				if (dialog.isShowing()) {
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), "发送失败，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
				break;
			// Success messages report SendResult to the caller and close this screen, only if the
			// dialog is still up.
			case SendSuccess:
				if (dialog.isShowing()) {
					dialog.dismiss();
					setResult(SendResult);
					finish();
				}
				break;
			case SendResult:
				if (dialog.isShowing()) {
					dialog.dismiss();
					setResult(SendResult);
					finish();
				}
				break;

			}

		}

	};

	private void sendClassNotice() {
		LeBaoBeiApp app = ((LeBaoBeiApp) getApplication());
		// The "c:" field carries the title and content joined by "|": title "Trip" and content
		// "Bring water" end as "c:Trip|Bring watertoken:type:class".
		final String sends = "sid:" + app.getUid() + "sn:" + app.getUname()
				+ "rid:" + app.getClassid() + "rn:" + app.getClassname() + "c:"
				+ title.getText() + "|" + content.getText() + "token:" + ""
				+ "type:" + "class";

		new Thread() {

			public void run() {
				SocketThreadManager.sharedInstance().sendMsg(sends.getBytes(),
						handler);
			}

		}.start();
	}

	private void sendSingleNotice(String namelist, String idList) {
		LeBaoBeiApp app = ((LeBaoBeiApp) getApplication());
		// Here rid and rn hold the comma-joined ids and names from the picker, and type is
		// "notice" instead of "class".
		final String sends = "sid:" + app.getUid() + "sn:" + app.getUname()
				+ "rid:" + idList + "rn:" + namelist + "c:" + title.getText()
				+ "|" + content.getText() + "token:" + "" + "type:" + "notice";

		new Thread() {

			public void run() {
				SocketThreadManager.sharedInstance().sendMsg(sends.getBytes(),
						handler);
			}

		}.start();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String response = intent.getStringExtra("response");
			Log.i("SendNoticeActivity", "response：" + response);

			// Only the exact text "send: ok" counts as success; any other response is handled as
			// failure.
			if (response.equals("send: ok")) {
				Log.i("SendNoticeActivity", "发送成功");
				if (SendNoticeActivity.this.dialog.isShowing())
					handler.sendEmptyMessage(SendResult);

			} else {
				Log.i("SendNoticeActivity", "发送格式有问题");
				if (SendNoticeActivity.this.dialog.isShowing()) {
					handler.sendEmptyMessage(SendFail);
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), "发送失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

}
