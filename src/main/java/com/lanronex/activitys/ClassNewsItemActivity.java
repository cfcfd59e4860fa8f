/*
 * Shows one news item and manages its comments: the item's Base64-encoded HTML from the launching
 * intent is decoded into a WebView, and a slide-in panel lists, adds and swipe-deletes comments
 * through three POST services. Network callbacks never touch views directly; they post message
 * codes to the handler field, whose handleMessage updates the list, dialog and input row. The
 * comments list is shared with CommentAdapter, so every fetch and delete changes that one list in
 * place. The decoded HTML, title and id are saved with the instance state so a recreated activity
 * can show the page again without the intent.
 */
package com.lanronex.activitys;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.adapter.CommentAdapter;
import com.lanronex.appteacher.R;
import com.lanronex.customer.commentLayout;
import com.lanronex.entrys.BBSComment;
import com.lanronex.utils.SoftUtils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ClassNewsItemActivity extends Activity implements View.OnClickListener,SwipeMenuListView.OnMenuItemClickListener {
	private static final int LOADCONTENTFINISH = 4096;
	private static final String TAG = "ClassNewsItem";
	/**
	 * Message codes that the network callbacks post to handler; each value selects one branch of
	 * handleMessage.
	 */
	private static final int LOADCOMMENTFINISH = 4097;
	protected static final int SENDSUCCESS=0X1002;
	private static final int DELETESUCCESS = 0X1003;
	private WebView webview;
	private TextView titleView;
	/**
	 * Holds the already decoded HTML, so a restored instance can reload it without decoding again.
	 */
	String content;
	/**
	 * Item id, sent as infoid when comments are fetched or saved.
	 */
	private String id;
	/**
	 * One list object for the whole activity; CommentAdapter is built on it, so fetches clear and
	 * refill it rather than replacing it.
	 */
	private ArrayList<BBSComment> comments;
	private static final String GetComment="http://lms.example/LBBService.asmx/GetCommentInfoByInfoid";
	private static final String SaveComment = "http://lms.example/LBBService.asmx/SaveCommentInfo";
	private static final String DeleteCommentInfo = "http://lms.example/LBBService.asmx/DeleteCommentInfo";
	private commentLayout commentlayout;
	private LinearLayout pblayout;
	private ProgressDialog pd;
	private EditText commentEdittext;
	private Button sendComment;
	private int where;
	private ImageButton liuyan;
	private ProgressBar bar;
	String title;
	private static final int NEWS = 0;
	private static final int PLANS = 1;
	private SwipeMenuListView commentsList;
	private CommentAdapter adapter;
	protected static final int SENDFAIL = 0X1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_classnews_detail);
		initView();
		comments = new ArrayList<BBSComment>();
		// A null bundle means a fresh launch, so the data comes from the intent; otherwise the
		// saved title, id and HTML are used.
		if (savedInstanceState == null) {
			showcontent();
		} else {
			id = savedInstanceState.getString("id");
			title = savedInstanceState.getString("title");
			content = savedInstanceState.getString("content");
			webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		}
		titleView.setText(title);
		 SwipeMenuCreator creator = createSwipeMenu();
		  commentsList.setMenuCreator(creator);
		  commentsList.setOnMenuItemClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Ignores the id, creates a new ProgressDialog and stores it in pd as well as returning it.
	 */
	protected Dialog onCreateDialog(int id) {
		pd = new ProgressDialog(this);
		return pd;
	}

	private void initView() {
		webview = (WebView) findViewById(R.id.news_detaill_content);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		commentlayout = (commentLayout) findViewById(R.id.news_pinglun_showlayout);
		titleView = (TextView) findViewById(R.id.news_title);
		pblayout = (LinearLayout) findViewById(R.id.news_pb);
		commentEdittext = (EditText) findViewById(R.id.news_comment_edittext);
		sendComment= (Button) findViewById(R.id.news_sendComment);
		sendComment.setOnClickListener(this);
		commentsList = (SwipeMenuListView) findViewById(R.id.news_pinglun_list);
		// Called directly so pd exists before onClick or the handler use it.
		onCreateDialog(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("content", content);
		outState.putString("title", title);
		outState.putString("id", id);
		super.onSaveInstanceState(outState);
	}

	private void showcontent() {
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		where = getIntent().getIntExtra("where", 0);
		// The content extra is Base64 text; its decoded bytes become a String with the platform
		// charset, and the WebView then treats it as UTF-8 HTML.
		content = new String(Base64.decode(getIntent().getStringExtra("content"), Base64.DEFAULT));
		webview.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	// ==================评论部分=====================
	private void print(String s) {
		Log.i(TAG, s);
	}

	// =================点击事件=================
	public void scanComment(View v) {
		showComment();
	}

	private void showComment() {
		// Only a hidden panel is slid in and loaded; a call while it is visible returns without
		// fetching again.
		if (commentlayout.getVisibility() == View.GONE) {
			commentlayout.setVisibility(View.VISIBLE);
			ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getApplicationContext(),
					R.animator.slid_in_bottom);
			animator.setTarget(commentlayout);
			animator.start();
		} else {
			return;
		}
		getComment();
	}

	private void getComment() {
		RequestParams params = new RequestParams();
		// Asks for page 1 with at most 10 comments, so later comments never reach the list.
		params.addBodyParameter("infoid", id);
		params.addBodyParameter("num", "10");
		params.addBodyParameter("page", "1");
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, GetComment, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json = responseInfo.result;
				print("返回的值:"+json);
				// The JSON array is cut out of the body from the first '[' to the last ']', e.g.
				// "abc[{...}]xyz" becomes "[{...}]"; with no '[' the list keeps its old entries.
				if (json.indexOf("[") != -1) {
					json = json.substring(json.indexOf("["), json.lastIndexOf("]") + 1);
					Type type = new TypeToken<ArrayList<BBSComment>>() {
					}.getType();
					Gson gson = new Gson();
					comments.clear();
					comments.addAll((Collection<? extends BBSComment>) gson.fromJson(json, type));
					print("json  :  " + json);
				}
				// Sent even when no array was found, so the progress layout is hidden and the
				// adapter set up in every successful case.
				handler.sendEmptyMessage(LOADCOMMENTFINISH);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed fetch is only logged; no message is sent, so the progress layout stays
				// visible.
				print(msg);
			}
		});
	}

	// =================点击事件=================
	public void hideComment(View v) {
		// The panel becomes GONE at once and the slide-out animator is then started on it.
		commentlayout.setVisibility(View.GONE);
		ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(getApplicationContext(),
				R.animator.slid_out_bottom);
		animator.setTarget(commentlayout);
		animator.start();
	}

	// =================点击事件=================
	public void sendComment(View v) {
		// Toggles the input row: when hidden it is shown and focused, otherwise the keyboard is
		// closed and the row hidden.
		if (commentEdittext.getVisibility() == View.GONE) {
			commentEdittext.setVisibility(View.VISIBLE);
			sendComment.setVisibility(View.VISIBLE);
			commentEdittext.requestFocus();
			Timer timer = new Timer();
			// The keyboard request runs on a Timer thread 998 ms after the row is made visible and
			// focused.
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputManager = (InputMethodManager) commentEdittext.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(commentEdittext, 0);
				}
			}, 998);
		} else {
			hideSoft();
			commentEdittext.setVisibility(View.GONE);
			sendComment.setVisibility(View.GONE);
		}
	}

	// ===================评论结束======================
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.news_sendComment:
			// An empty field only shows a toast; no dialog and no request.
			if (TextUtils.isEmpty(commentEdittext.getText())) {
				Toast.makeText(ClassNewsItemActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			pd.setMessage("评论发表中。。。");
			pd.show();
			sendReplay();
			break;
		default:
			break;
		}
		
	}

	

	private void sendReplay() {
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		RequestParams params = new RequestParams();
		params.addBodyParameter("comid",app.getComid());
		params.addBodyParameter("infoid", id);
		params.addBodyParameter("infotype", "BabyFrist");
		params.addBodyParameter("content", commentEdittext.getText().toString());
		// The comment time is the device's local time as year-month-day and 24-hour time with
		// seconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		params.addBodyParameter("commenttime", format.format(date));
		params.addBodyParameter("commentuid", app.getUid());
		params.addBodyParameter("commentuname", app.getUname());
		params.addBodyParameter("commentutype", app.getUserflag()+"");
		// 60000 ms timeout for the save request.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, SaveComment, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only an empty response body counts as success; any other body posts no message.
				if (responseInfo.result.equals("")) {
					Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(SENDSUCCESS);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				print("返回的信息"+msg);
				handler.sendEmptyMessage(SENDFAIL);
			}
		});
	}

	 private void hideSoft() {
		 // Uses the edit text's window token, so it works while the input row is attached.
		 InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	      inputManager.hideSoftInputFromWindow(commentEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	 //===========点击回退按钮============
	 
	public void back(View v) {
		stopActivity();
	}

	private void stopActivity() {
		finish();
		// The exit transition is set right after finish so it replaces the default animation.
		overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key takes the same path as the back button, including the slide-out animation.
		case KeyEvent.KEYCODE_BACK:
			stopActivity();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may change
	 * views posted from network callbacks.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADCOMMENTFINISH:
				pblayout.setVisibility(View.GONE);
				// The adapter is made on the first finished load and merely refreshed afterwards,
				// as it already holds comments.
				if(adapter==null){
					adapter = new CommentAdapter(getApplicationContext(), comments);
					commentsList.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			case SENDSUCCESS:
				pd.dismiss();
				// After a save the first page is fetched again, and the input row is cleared,
				// hidden and the keyboard closed.
				getComment();
				sendComment.setVisibility(View.GONE);
				commentEdittext.setText("");
				commentEdittext.setVisibility(View.GONE);
				SoftUtils.hideSoft(commentEdittext,getApplicationContext());
				break;
			case DELETESUCCESS:
				Toast.makeText(getApplication(), "删除评论成功", Toast.LENGTH_SHORT).show();
				break;
			case SENDFAIL:
				// Dismisses the dialog shown in onClick before showing the failure toast.
				pd.dismiss();
				Toast.makeText(getApplication(), "评论失败，网络不给力呀", Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};
	//滑动删除菜单
	 private SwipeMenuCreator createSwipeMenu() {
	        SwipeMenuCreator creator = new SwipeMenuCreator() {

	            @Override
	            public void create(SwipeMenu menu) {
	                SwipeMenuItem deletItem = new SwipeMenuItem(getApplicationContext());
	                deletItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));
	                // The 90 dp width goes through dp2px so the delete button keeps its size
	                // across screen densities.
	                deletItem.setWidth(dp2px(90));
	                deletItem.setIcon(R.drawable.ic_delete);
	                menu.addMenuItem(deletItem);
	            }
	        };
	      return creator;
	    }
	 
	 private int dp2px(int dp) {
	        // Converts dp to pixels with the display density, e.g. 90 dp at density 2.0 gives 180
	        // px; the float is truncated to int.
	        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources().getDisplayMetrics());
	    }

	//点击菜单监听
		@Override
		public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
			switch(index){
			case 0:
				LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
				// Only comments whose author uid matches the logged-in uid can be deleted; others
				// just get a toast.
				if(comments.get(position).getCommentuid().equals(app.getUid())){
					deleteComment(app.getComid(),comments.get(position).getId());
					// The row is removed from the list and the view refreshed at once, without
					// waiting for the server's reply.
					comments.remove(position);
					adapter.notifyDataSetChanged();
				}else{
					 Toast.makeText(getApplication(), "无法删除", Toast.LENGTH_SHORT).show();
				}
			}
			// Returning false lets the swipe menu close after the click.
			return false;
		}	
	private void deleteComment(String comid,String id){
		RequestParams params = new RequestParams();
		params.addBodyParameter("comid", comid);
		params.addBodyParameter("id", id);
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, DeleteCommentInfo, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				 // The toast appears only on success; onFailure is empty, so a failed delete posts
				 // nothing and the local removal stays.
				 handler.sendEmptyMessage(DELETESUCCESS);
			}
		});
	}
}
