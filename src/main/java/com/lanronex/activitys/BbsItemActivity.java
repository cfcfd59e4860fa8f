/*
 * Shows one forum post passed in through intent extras, loads its replies from a web service, and
 * lets the user post a reply or swipe to delete one of their own replies. The network callbacks
 * fill the shared bbsitem list and post message codes to handler, which updates the views. The
 * adapter wraps that same list, so changes to bbsitem appear once the adapter is attached or
 * notified. init must run in onCreate before onResume, because onResume and the request rely on
 * parentid and bbsitemListView.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.adapter.BBSAdapter;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Comment;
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
import java.util.ArrayList;

public class BbsItemActivity extends Activity implements View.OnClickListener, SwipeMenuListView.OnMenuItemClickListener{
	/**
	 * The list the adapter displays; it is refilled in place with clear and addAll, so the adapter
	 * keeps pointing at the same object.
	 */
	private ArrayList<Comment> bbsitem;
	private SwipeMenuListView bbsitemListView;
	private TextView titleview,addtimeview,contentview;
	private LinearLayout pbLayout;
	private TextView defaulttext;
	private static final String TAG = "BBSItem";
	/**
	 * Message codes sent to handler by the network callbacks; each code selects one branch of
	 * handleMessage.
	 */
	private static final int LOADDOWN = 0;
	private static final int SENDSUCCESS = 1;
	private static final int DELETESUCCESS = 2;
	private static final int OUTLINE = 3;
	private static final int DELETEFAIL = 4;
	private static final String AnswerBBS = "http://forum.example/LBBService.asmx/AnswerBBS";
	private static final String DeleteCommentInfo ="http://forum.example/LBBService.asmx/deleteBBSbyId";
	
	private TextView  topTitleView;
	private Button sendBt;
	private EditText sendEdittext;
	
	private String parentid;
	private String title;
	private String addtime;
	private String content;
	
	private BBSAdapter adapter;
	private int page =1;
	/**
	 * Set true when loading replies fails and back to false on a successful load; while true,
	 * reply refuses to open the input box.
	 */
	private boolean isoutline;
	private LeBaoBeiApp application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_bbs_list_item);
		init();
	}
	@Override
	protected void onResume() {
		// Replies are reloaded on every resume, so a returning user sees fresh data.
		startAccessInternet();
		// On the first resume the adapter is created but not attached; it is attached in the
		// LOADDOWN branch once the replies have arrived. On later resumes it is reattached here at
		// once.
		if (adapter==null) {
			adapter = new BBSAdapter(getApplicationContext(), bbsitem);
		}else {
			bbsitemListView.setAdapter(adapter);
		};
		// The swipe menu and its click listener are installed again on every resume.
		SwipeMenuCreator creator = createSwipeMenu();
		bbsitemListView.setMenuCreator(creator);
		bbsitemListView.setOnMenuItemClickListener(this);
		super.onResume();
	}
	
	
	private void init(){
		application = ((LeBaoBeiApp)getApplication());
		bbsitem = new ArrayList<Comment>();
		// parentid identifies the post whose replies are fetched and answered; the other extras
		// are only displayed.
		parentid = getIntent().getStringExtra("parentid");
		title = getIntent().getStringExtra("title");
		addtime = getIntent().getStringExtra("addtime");
		content = getIntent().getStringExtra("content");
		
		bbsitemListView = (SwipeMenuListView) findViewById(R.id.bbs_item_comment_list);
		titleview = (TextView) this.findViewById(R.id.bbs_item_title);
		addtimeview = (TextView) this.findViewById(R.id.bbs_item_addtime);
		contentview = (TextView) this.findViewById(R.id.bbs_item_content);
		pbLayout = (LinearLayout) findViewById(R.id.pb_layout);
		defaulttext = (TextView) findViewById(R.id.text);
		sendBt = (Button) this.findViewById(R.id.bbs_item_sendReplay);
		sendBt.setOnClickListener(this);
		sendEdittext = (EditText) findViewById(R.id.send_edittext);
		topTitleView = (TextView) findViewById(R.id.bbs_item_toptitle);
		
		titleview.setText(title);
		addtimeview.setText("发布时间："+addtime);
		contentview.setText(content);
		topTitleView.setText(title);
	}
	


	/**
	 * Always asks for page 1 with up to 10 replies.
	 */
	private void startAccessInternet() {
		
		RequestParams params = new RequestParams();
		params.addBodyParameter("parentid", parentid);
		params.addBodyParameter("num", "10");
		params.addBodyParameter("page", "1");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://portal.example/LBBService.asmx/GetBBSReplyByParentID", params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// the JSON array is wrapped inside the service's XML response
				if (result.indexOf("[")!=-1) {
					// Cuts from the first '[' to the last ']' inclusive: a body like
					// "<string>[{...}]</string>" yields "[{...}]". When there is no '[', the list
					// keeps its old contents, and on a first load it stays empty.
					String json = result.substring(result.indexOf("["),result.lastIndexOf("]")+1);
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Comment>>() {}.getType();
					bbsitem.clear();
					bbsitem.addAll((ArrayList<Comment>)gson.fromJson(json, type));
				}
				// Sent even when no array was found, so the progress view is always hidden after a
				// reply from the server.
				handler.sendEmptyMessage(LOADDOWN);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(OUTLINE);
				print("访问网络失败");
			}
		});
	}

	/**
	 * Built in a field initializer while the activity is created on the main thread, so
	 * handleMessage runs there and may touch views.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADDOWN:
				isoutline = false;
				pbLayout.setVisibility(View.GONE);	
				defaulttext.setVisibility(View.GONE);
				// An empty list shows the placeholder text in place of the comment list.
				if (bbsitem.size()==0) {
					defaulttext.setVisibility(View.VISIBLE);
					defaulttext.setText("暂无评论！");
				}
				if (adapter!=null&&bbsitemListView!=null) {
					bbsitemListView.setAdapter(adapter);
				}
				
				break;
			case SENDSUCCESS:
				// After a reply is posted, the list is reloaded and the input is cleared and
				// hidden along with the keyboard.
				startAccessInternet();
				Toast.makeText(getApplication(), "回复成功", Toast.LENGTH_SHORT).show();
				sendEdittext.setText("");
				sendBt.setVisibility(View.GONE);
				sendEdittext.setVisibility(View.GONE);
				SoftUtils.hideSoft(sendEdittext, getApplicationContext());
				break;
			case DELETESUCCESS:
				toast("删除成功");
				// Redraws the list so the removed row disappears.
				adapter.notifyDataSetChanged();
				break;
			case OUTLINE:
				defaulttext.setText("无法获取评论，请检查网络");
				isoutline= true;
				break;	
			case DELETEFAIL:
				toast("删除失败，请检查网络");
				// Redraws the list with no item removed.
				adapter.notifyDataSetChanged();
				break;	
			default:
				break;
			}
		}
	};
	
	
	private void print(String string) {
		Log.i(TAG, string);
	}

	/**
	 * Takes a View so it matches the signature the layout onClick attribute needs.
	 */
	public void back(View v){
		stopActivity();
	}
	
	/**
	 * Toggles the input box and send button together. When only one of them is visible, neither
	 * branch runs.
	 */
	public void reply(View v){
		if (!isoutline) {
			Toast.makeText(getApplicationContext(), "点击回复按钮", Toast.LENGTH_SHORT);
			if (sendBt.getVisibility()==View.GONE&&sendEdittext.getVisibility()==View.GONE) {
				sendBt.setVisibility(View.VISIBLE);
				sendEdittext.setVisibility(View.VISIBLE);
				sendEdittext.requestFocus();
				SoftUtils.showSoft(getApplication());
			}
			else if (sendBt.getVisibility()==View.VISIBLE&&sendEdittext.getVisibility()==View.VISIBLE) {
				sendBt.setVisibility(View.GONE);
				sendEdittext.setVisibility(View.GONE);
				SoftUtils.hideSoft(this.sendEdittext, this.getApplication());
			}
		}else{
			Toast.makeText(getApplicationContext(), "无法发送评论", Toast.LENGTH_SHORT).show();
		}
			
	}
	
	
	/**
	 * Sends only non-empty text. The author, class and company fields come from the application
	 * object. On failure the text stays in the box so the user can retry.
	 */
	public void send(){
		LeBaoBeiApp app = (LeBaoBeiApp)getApplication();
		if (!TextUtils.isEmpty(sendEdittext.getText())) {
			RequestParams params = new RequestParams();
			params.addBodyParameter("ID", parentid);
			params.addBodyParameter("Title", this.title);
			params.addBodyParameter("Title", this.title);
			params.addBodyParameter("Content", sendEdittext.getText().toString());
			params.addBodyParameter("AuthorID", app.getUid());
			params.addBodyParameter("Author", app.getUname());
			params.addBodyParameter("Addutype", app.getUserflag()+"");
			params.addBodyParameter("ComID", app.getComid());
			params.addBodyParameter("ClassID", app.getClassid());
			params.addBodyParameter("Addip", "");
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.POST, AnswerBBS, params, new RequestCallBack<String>() {
				

				@Override
				public void onFailure(HttpException error, String msg) {
					toast("回复失败，请检查网络");
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					handler.sendEmptyMessage(SENDSUCCESS);
					return;
				}
			});
		}
		else{
			this.toast("发送消息不能为空");
		}
	}
	
	private void stopActivity(){
		this.finish();
		this.overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	
	@Override
	public void onClick(View v) {
		// Only the send button is handled; the other buttons go through the public View methods.
		int id=v.getId();
		if (id==R.id.bbs_item_sendReplay) {
			send();
		}
	}
	
	private void toast(String string) {
		Toast.makeText(getApplication(), string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds one delete item per row, which onMenuItemClick receives as index 0.
	 */
	private SwipeMenuCreator createSwipeMenu(){
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xf9, 63,
            			37)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		return creator;
	}
	/**
	 * Converts dp to pixels using the screen density; for example, 90 dp at density 2.0 gives 180
	 * px.
	 */
	private int dp2px(int dp) {
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
			// only the author of a comment may delete it
			if (bbsitem.get(position).getAdduid().equals(app.getUid())) {
				deleteComment(position,bbsitem.get(position).getId());
				
			}else{
				Toast.makeText(getApplication(), "无法删除", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return false;
	}
	
	/**
	 * position is final so the callback can use it; the row is removed from bbsitem only after the
	 * server reports success.
	 */
	private void deleteComment(final int position,String id) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("id",id);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST, DeleteCommentInfo, params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(DELETEFAIL);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				handler.sendEmptyMessage(DELETESUCCESS);
				bbsitem.remove(position);
			}
		});
	}

	
}
