/*
 * Shows one baby-page post with its comment thread: the post body comes Base64-encoded in the
 * launching intent, and comments and their replies are fetched from a web service and shown in a
 * swipe-to-delete list. Network callbacks never touch the list flow directly. They post message
 * codes to `handler`, which sequences the work: load top-level comments, then fetch replies for
 * each one, then refresh the adapter and close the progress dialog. `clickPosition` and
 * `replayComment` are shared between the item click, the editor and `sendComment`. Together they
 * decide whether the typed text is posted as a reply to a comment or as a new top-level comment.
 */
package com.lanronex.activitys;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.adapter.CommentAdapter;
import com.lanronex.appteacher.R;
import com.lanronex.customer.BackProgressDialog;
import com.lanronex.entrys.BBSComment;
import com.lanronex.entrys.ReplyComment;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class BabyIndexItem extends BaseActivity implements View.OnClickListener,
		SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {

	/**
	 * Message codes for `handler`; each one marks the end of one asynchronous request and selects
	 * the UI step that follows it.
	 */
	private static final int LOADFINISH = 0x01;
	private static final int SENDSUCCESS = 0x02;
	private static final int DELETESUCCESS = 0x03;
	protected static final int GETREPLYCOMMENTDONE = 0x04;
	protected static final int REPLYCOMMENTSUCCESS = 0x05;
	protected static final int NOCOMMENTS = 0x06;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case LOADFINISH:
				// Snapshot the top-level count before any replies are inserted, so that exactly
				// one GETREPLYCOMMENTDONE is expected per parent comment.
				requestAllCount = comments.size();
				requestCount = 0;
				for (int i = 0; i < comments.size(); i++) {
					getReplyComment(i);
				}
				break;
			case SENDSUCCESS:
				setComments(inforId);
				hideEditAndBt();
				Toast.makeText(getApplication(), "回复成功", Toast.LENGTH_SHORT)
						.show();
				break;
			case DELETESUCCESS:
				Toast.makeText(getApplication(), "评论删除成功",
						Toast.LENGTH_SHORT).show();
				break;
			case GETREPLYCOMMENTDONE:
				// Success and failure of a reply fetch both end here, so the dialog closes even if
				// some requests fail. With 3 parents, the third message makes 3 >= 3 and
				// refreshes. The `>=` also covers a later single refetch from REPLYCOMMENTSUCCESS:
				// there the counter is already at its total, so 4 >= 3 refreshes again.
				if (++requestCount >= requestAllCount) {
					adapter.notifyDataSetChanged();
					pd.dismiss();
					// A launch with whattodo "reply_to_comment" opens the reply editor only once
					// the replies are loaded. Clearing `whatToDo` keeps later reloads from
					// reopening it.
					if (whatToDo.equals("reply_to_comment")) {
						replyComment(commenterName, commentId);
						whatToDo = "";
					}
				}
				break;
			case REPLYCOMMENTSUCCESS:
				// `arg1` is the parent's index from `sendReplyComment`; only that comment's
				// replies are refetched, and duplicates are skipped by id.
				getReplyComment(msg.arg1);
				hideEditAndBt();
				Toast.makeText(getApplicationContext(), "回复成功",
						Toast.LENGTH_SHORT).show();
				break;
			case NOCOMMENTS:
				pd.dismiss();
				break;
			}
		};
	};

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	private TextView content, contentTitle, contentAuthor, contentTime;
	private EditText editText;
	private DbUtils db;

	private ProgressBar pb;
	private SwipeMenuListView commentListView;
	private BackProgressDialog pd;

	private ArrayList<BBSComment> comments;
	private CommentAdapter adapter;
	/**
	 * `requestCount` counts finished reply fetches, compared against `requestAllCount`, which is
	 * set in LOADFINISH.
	 */
	private int requestCount = 0, requestAllCount;
	private ImageView image;

	private String babyId;

	// -1表示没有选中要回复的评论
	private int clickPosition = 0;
	private boolean replayComment = false;
	private ImageButton reply;

	private String text;
	private String inforId;
	private String type;

	private String commenterName;
	private String commentId;
	/**
	 * Launch action from the intent: "comments" opens the editor at once, "reply_to_comment" opens
	 * a reply after loading; it is compared with `equals`, so it must be present.
	 */
	private String whatToDo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_baobaozhuye_list_item);
		LeBaoBeiApp app = (LeBaoBeiApp) getApplicationContext();
		// The database file lives under a per-user folder named by the app uid, so cached comments
		// are kept apart per account.
		db = DbUtils.create(getApplicationContext(), getFilesDir() + "/"
				+ app.getUid(), "lbb");
		try {
			db.createTableIfNotExist(BBSComment.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 获得图片地址和自带的base64String
		text = getIntent().getStringExtra("content");
		inforId = getIntent().getStringExtra("id");
		babyId = getIntent().getStringExtra("uid");
		String title = getIntent().getStringExtra("title");
		String time = getIntent().getStringExtra("time");
		commenterName = getIntent().getStringExtra("commenterName");
		commentId = getIntent().getStringExtra("commentId");
		String author = getIntent().getStringExtra("author");
		type = getIntent().getStringExtra("type");
		whatToDo = getIntent().getStringExtra("whattodo");
		initView();
		initImageLoader();

		doneBt.setVisibility(View.INVISIBLE);

		// The dialog stays up until the reply fetches finish, the server returns no comments, or
		// the load fails.
		pd = new BackProgressDialog(this);
		pd.setActivity(this);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage("加载中。。。");
		pd.show();

		if (whatToDo.equals("comments")) {
			showSoft();
			editText.setVisibility(View.VISIBLE);
			doneBt.setVisibility(View.VISIBLE);

			editText.requestFocus();
		}

		titleView.setText(title);

		contentAuthor.setText("作者:" + author);
		contentTitle.setText(title);
		contentTime.setText("发布时间:" + time);

		setContent();

	}

	protected void hideEditAndBt() {
		doneBt.setVisibility(View.GONE);
		editText.setText("");
		editText.setVisibility(View.GONE);
		hideSoft(editText);
	}

	private void setContent() {
		// For every type but "BabyPhoto" the decoded text is rendered as HTML; for "BabyPhoto" the
		// decoded text is an image URL loaded into the header image.
		if (!type.equals("BabyPhoto")) {
			content.setText(Html.fromHtml(new String(Base64.decode(text,
					Base64.DEFAULT)).trim()));
		} else {
			image.setAdjustViewBounds(true);
			String url = new String(Base64.decode(text, Base64.DEFAULT));
			imageLoader.displayImage(url, image, options);
		}
	}

	private void initImageLoader() {
		// The shared ImageLoader is initialised with the default configuration; the options set
		// placeholders for loading, empty URI and failure, and cache in memory and on disk.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration
				.createDefault(getApplicationContext()));
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void initView() {
		commentListView = (SwipeMenuListView) findViewById(R.id.baobaozhuye_comment);
		editText = (EditText) findViewById(R.id.baobaozhuye_edit);
		pb = (ProgressBar) findViewById(R.id.baobaozhuye_comment_pb);

		// The header is added before any adapter is set, and it takes list position 0. Comment
		// rows therefore start at list position 1, which `onItemClick` corrects for.
		commentListView.addHeaderView(getHeaderView());
		commentListView.setOnItemClickListener(this);

		super.initView();
	}

	@Override
	protected void onResume() {

		// The list and adapter are created only once and kept across resumes. Comments are fetched
		// only while the list is empty, so returning to the screen does not reload them.
		if (comments == null) {
			comments = new ArrayList<BBSComment>();
		}
		if (adapter == null) {
			adapter = new CommentAdapter(getApplicationContext(), comments);
		}
		if (comments.size() < 1)
			setComments(inforId);
		commentListView.setAdapter(adapter);

		SwipeMenuCreator creator = createSwipeMenu();
		commentListView.setMenuCreator(creator);
		commentListView.setOnMenuItemClickListener(this);
		super.onResume();
	}

	@Override
	public void send(View v) {
		sendComment();
		super.send(v);
	}

	private void showSoft() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideSoft(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void sendComment() {
		String content = editText.getText().toString();
		// Rejects empty text, and also a bare reply prefix. For "回复Tom:" the part after the first
		// colon is empty. Text with no colon is checked whole, because indexOf gives -1 and
		// substring(0) returns the full text.
		if (TextUtils.isEmpty(content)
				|| TextUtils.isEmpty(content.substring(content.indexOf(":") + 1))) {
			Toast.makeText(this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
		} else {
			// A selected target comment makes this a reply; the selection is cleared afterwards,
			// so the next send is a top-level comment unless a comment is chosen again.
			if (replayComment && clickPosition != -1) {
				sendReplyComment(clickPosition);
				clickPosition = -1;
				replayComment = false;
			} else
				sendReply();
		}
	}

	private SwipeMenuCreator createSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		return creator;
	}

	/**
	 * `applyDimension` returns a float, which is truncated to whole pixels.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	private void print(String msg) {
		Log.i("BabyIndexItem", msg);
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		// Index 0 is the only menu item, the delete button from `createSwipeMenu`.
		switch (index) {
		case 0:
			LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
			// Only comments whose commenter uid matches the signed-in user can be deleted. Reply
			// rows built in `getReplyComment` have no commenter uid and always get "无法删除".
			if (comments.get(position).getCommentuid() != null
					&& comments.get(position).getCommentuid()
							.equals(app.getUid())) {
				// The row is removed locally right away, without waiting for the server result. On
				// success only a toast is shown; the list is not reloaded.
				deleteComment(app.getComid(), comments.get(position).getId());
				comments.remove(position);
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplication(), "无法删除", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
		return false;
	}

	private void deleteComment(String comid, String id) {
		RequestParams params = new RequestParams();
		// Only the comment id is posted to the server.
		params.addBodyParameter("id", id);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/DeleteBabyCommentInfoByInfoid",
				params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						handler.sendEmptyMessage(DELETESUCCESS);
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}
				});
	}

	private View getHeaderView() {
		View view = View.inflate(this,
				R.layout.layout_dynamic_baobaozhuye_list_item_headerlayout,
				null);
		content = (TextView) view
				.findViewById(R.id.baobaozhuye_list_item_content);
		image = (ImageView) view
				.findViewById(R.id.baobaozhuye_list_item_content_image);
		contentTitle = (TextView) view
				.findViewById(R.id.baobaozhuye_list_item_title);
		contentAuthor = (TextView) view
				.findViewById(R.id.baobaozhuye_list_item_author);
		contentTime = (TextView) view
				.findViewById(R.id.baobaozhuye_list_item_time);
		reply = (ImageButton) view
				.findViewById(R.id.baobaozhuye_list_item_reply);
		reply.setOnClickListener(this);
		return view;
	}

	private void getReplyComment(final int position) {
		RequestParams params = new RequestParams();
		// The parent object is kept instead of its index, because other reply fetches may insert
		// rows and shift positions. `indexOf` finds its current place when the response arrives.
		final BBSComment parent = comments.get(position);
		String id = parent.getId();
		params.addBodyParameter("infoid", inforId);
		params.addBodyParameter("commentid", id);
		// The timeout is 60000 ms, longer than the other requests, which use the default
		// HttpUtils.
		HttpUtils utils = new HttpUtils(60000);
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/GetHuitieByid", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The JSON array is cut out from the first "[" to the last "]", so any
						// text wrapped around it is ignored. A response with no "[" adds nothing
						// but still counts as done.
						if (responseInfo.result.indexOf("[") != -1) {
							String json = responseInfo.result
									.substring(
											responseInfo.result.indexOf("["),
											responseInfo.result
													.lastIndexOf("]") + 1);
							Type type = new TypeToken<ArrayList<ReplyComment>>() {
							}.getType();
							Gson gson = new Gson();
							ArrayList<ReplyComment> rc = gson.fromJson(json,
									type);
							int at = comments.indexOf(parent);
							// Reply k goes to at + k + 1, directly after the parent and in server
							// order. For a parent at 2, replies go to 3 and 4. Replies whose id is
							// already in the list are skipped.
							for (int k = 0; k < rc.size(); k++) {
								// Reply rows carry only id, commentid, commenter name and content.
								// With no commenter uid, they cannot be replied to through
								// `onItemClick` or deleted.
								BBSComment c = new BBSComment();
								c.setCommentid(rc.get(k).getCommentid());
								c.setCommentuname(rc.get(k).getCommentuname());
								c.setContent(rc.get(k).getContent());
								c.setId(rc.get(k).getId());
								if (at != -1 && !isContainComments(comments, c))
									comments.add(at + k + 1, c);
							}
						}
						handler.sendEmptyMessage(GETREPLYCOMMENTDONE);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(GETREPLYCOMMENTDONE);
					}
				});
	}

	protected boolean isContainComments(ArrayList<BBSComment> list,
			BBSComment c) {
		for (BBSComment bbsComment : list) {
			// Matches by id with a linear scan over the whole list.
			if (bbsComment.getId().equals(c.getId()))
				return true;
		}
		return false;
	}

	private void replyComment(String name, String commentId) {
		// 找到对应的position
		if (commentId != null) {
			for (int i = 0; i < comments.size(); i++) {
				if (commentId.equals(comments.get(i).getId())) {
					clickPosition = i;
					replayComment = true;
					break;
				}
			}
		}

		editText.setText("");
		// Builds the prefix "回复" + coloured name + ":", which is what `sendComment` strips at the
		// first colon to check for real content.
		SpannableString string = new SpannableString(name);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(
				Color.parseColor("#FF9800"));
		string.setSpan(colorSpan, 0, string.length(),
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.append("回复");
		editText.append(string);
		editText.append(":");

		editText.setVisibility(View.VISIBLE);
		doneBt.setVisibility(View.VISIBLE);
		editText.requestFocus();

		showSoft();
	}

	private void sendReplyComment(final int pos) {
		Toast.makeText(this, "回复评论发表中", Toast.LENGTH_SHORT).show();
		LeBaoBeiApp application = (LeBaoBeiApp) getApplication();
		RequestParams params = new RequestParams();
		params.addBodyParameter("comid", "");
		params.addBodyParameter("infoid", inforId);
		params.addBodyParameter("infotype", type);
		// The content still includes the "回复name:" prefix typed into the editor.
		params.addBodyParameter("content", editText.getText() + "");
		// The target comment's commenter uid and type go to the server along with its id as
		// "Commentid". The sender is identified only by user name.
		params.addBodyParameter("commentuid", comments.get(pos).getCommentuid());
		params.addBodyParameter("commentuname", application.getUname());
		params.addBodyParameter("commentutype", comments.get(pos)
				.getCommentutype());
		params.addBodyParameter("Commentid", comments.get(pos).getId());
		params.addBodyParameter("babyid", babyId);

		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/SaveHuitiestr", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						print(responseInfo.result);
						Message message = new Message();
						// `pos` travels in `arg1` so the handler refetches replies only for this
						// parent.
						message.arg1 = pos;
						message.what = REPLYCOMMENTSUCCESS;
						handler.sendMessage(message);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(),
								"回复评论失败" + msg, Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The header reply button toggles the editor for a new top-level comment; it does not
		// change the selected reply target.
		case R.id.baobaozhuye_list_item_reply:
			if (editText.getVisibility() == View.GONE) {
				showSoft();
				editText.setVisibility(View.VISIBLE);
				doneBt.setVisibility(View.VISIBLE);

				editText.requestFocus();
			} else {
				hideSoft(editText);
				editText.setVisibility(View.GONE);
				doneBt.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 是列表头
		if (position < 1) {
			return;
		}
		// Only rows with a commenter uid, meaning top-level comments from the server, start a
		// reply.
		if (comments.get(position - 1).getCommentuid() != null) {
			clickPosition = position - 1;
			replayComment = true;
			replyComment(comments.get(position - 1).getCommentuname(), null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// While the loading dialog shows, Back gets the default handling.
			if (pd.isShowing()) {
				return super.onKeyDown(keyCode, event);
			} else if (editText.getVisibility() == View.VISIBLE) {
				clickPosition = -1;
				replayComment = false;
				editText.setText("");
				hideSoft(editText);
				editText.setVisibility(View.GONE);
				doneBt.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void sendReply() {
		Toast.makeText(this, "评论发表中", Toast.LENGTH_SHORT).show();

		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();

		RequestParams params = new RequestParams();
		params.addBodyParameter("comid", "");
		params.addBodyParameter("infoid", inforId);
		params.addBodyParameter("infotype", type);
		params.addBodyParameter("content", editText.getText().toString());
		// The comment time is the device's local clock, formatted as "yyyy-MM-dd HH:mm:ss".
		params.addBodyParameter(
				"commenttime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(
						System.currentTimeMillis())));
		params.addBodyParameter("commentuid", app.getUid());
		params.addBodyParameter("commentuname", app.getUname());
		// `getUserflag()` is sent as text with `+ ""`.
		params.addBodyParameter("commentutype", app.getUserflag() + "");
		params.addBodyParameter("babyid", babyId);

		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/SaveBabyCommentInfo", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						print(responseInfo.result);
						handler.sendEmptyMessage(SENDSUCCESS);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "发表评论失败",
								Toast.LENGTH_SHORT).show();
						print("发送失败:" + msg);
					}
				});
	}

	private void setComments(final String infoId) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("infoid", infoId);
		// Asks for the first page of 10 comments; later pages are never requested here.
		params.addBodyParameter("num", "10");
		params.addBodyParameter("page", "1");

		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/GetBabyCommentInfoByInfoid",
				params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						if (result.indexOf("[") != -1) {
							String json = result.substring(
									result.indexOf("["),
									result.lastIndexOf("]") + 1);
							// A length of 2 means the array is "[]", which has no comments, so
							// only the dialog is closed.
							if (json.length() != 2) {
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<BBSComment>>() {
								}.getType();
								// The list is replaced in place, not reassigned, because the
								// adapter holds this same list object.
								comments.clear();
								comments.addAll((Collection<? extends BBSComment>) gson
										.fromJson(json, type));
								for (int i = 0; i < comments.size(); i++) {
									// Each comment is tagged with the post id before being cached,
									// linking the stored rows to this post.
									comments.get(i).setDynamiID(infoId);
								}
								try {
									db.saveOrUpdateAll(comments);
								} catch (DbException e) {
									e.printStackTrace();
								}
								// LOADFINISH starts one reply fetch per comment now in the list.
								handler.sendEmptyMessage(LOADFINISH);
								pb.setVisibility(View.GONE);
							} else
								handler.sendEmptyMessage(NOCOMMENTS);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						print("获取评论失败");
						pb.setVisibility(View.GONE);
						pd.dismiss();
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
