/*
 * Shows the user's conversation list, stored as ChatHistory rows in the app's shared DbUtils
 * database. On each resume, and on each new-message broadcast, it merges pending OutlineRecord
 * rows into that list. Tapping a row opens a chat, or for a friend-request row opens a dialog that
 * can accept or ignore it. A swipe menu deletes a conversation. The add-friend HTTP callback and
 * the delete worker thread report through one Handler, which changes the list and adapter on the
 * main thread. onCreateView must run before onResume, because it sets db and chatListView, which
 * getHistory and the adapter rely on.
 */
package com.lanronex.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.ChatActivity;
import com.lanronex.activitys.TableActivity;
import com.lanronex.appteacher.R;
import com.lanronex.chatface.FaceConversionUtil;
import com.lanronex.customer.CircleImageView;
import com.lanronex.dialog.AddFriendDialog;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.socket.SocketThreadManager;
import com.lanronex.utils.Timeutil;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ChatFragment extends Fragment implements AdapterView.OnItemClickListener,
		SwipeMenuListView.OnMenuItemClickListener {
	/**
	 * Values for Message.what on the handler: ADDFAIL and ADDSUCCESS come from addFriend, and the
	 * DELETEHISTORY pair comes from the swipe-delete thread.
	 */
	protected static final int ADDFAIL = 0;
	protected static final int ADDSUCCESS = 1;
	protected static final int DELETEHISTORY_SUCCESS = 2;
	protected static final int DELETEHISTORY_FAIL = 3;
	private View chatLayout;
	private LinearLayout emptylayout;
	private SwipeMenuListView chatListView;

	/**
	 * Backing list for ChatAdapter. getHistory replaces it on every load, and click, dialog and
	 * menu positions index straight into it.
	 */
	private ArrayList<ChatHistory> historys;

	/**
	 * OutlineRecord rows from the last getHistory, or null when that table was empty; the adapter
	 * uses them to decide where the unread dot shows.
	 */
	private ArrayList<OutlineRecord> outHistories;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LeBaoBeiApp app;
	private ChatAdapter adapter;
	private DbUtils db;
	
	// 实现加好友是弄的
	private AddFriendDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		chatLayout = inflater.inflate(R.layout.layout_chathistorylist,
				container, false);
		initImageLoader();
		initView();
		// 初始化数据库
		app = (LeBaoBeiApp) getActivity().getApplication();
		// The DbUtils is created once on the application object, so this fragment shares it with
		// the rest of the app.
		if (app.db == null) {
			app.createDbUtil();
		}
		db = app.db;
		try {
			// Makes sure the table exists before getHistory queries it, so the first launch has a
			// table to read.
			db.createTableIfNotExist(ChatHistory.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// 定义监听
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanronex.services.youhavenewmessage");
		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as this fragment's view.
		getActivity().registerReceiver(receiver, filter);
		SwipeMenuCreator creator = createSwipeMenu();
		chatListView.setMenuCreator(creator);
		chatListView.setOnMenuItemClickListener(this);
		return chatLayout;
	}

	/**
	 * Runs on the main thread from the handler after the server accepted the request. The type-4
	 * request row becomes a type-0 text row with a greeting, and only those two columns are
	 * written. The pending OutlineRecords for that rid are deleted so the next getHistory cannot
	 * set the type back to 4. The host must be a TableActivity, which is asked to reload its
	 * lists.
	 */
	protected void addFriendSuccess(int position) throws DbException {
		historys.get(position).setType(0);
		historys.get(position).setLastContent("你们已经是好友了打个招呼吧");
		db.update(historys.get(position), "type", "lastContent");
		db.delete(OutlineRecord.class, WhereBuilder.b("rId", "=",
				historys.get(position).getRid()));
		((TableActivity)getActivity()).loadThreeList();
		adapter.notifyDataSetChanged();
		Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// Loading, empty-URI and failure placeholders, with memory and disk caching; RGB_565 uses
		// two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				// 设置图片在下载期间显示的图片
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onResume() {
		// The adapter is reused across resumes, but the list is reloaded every time so changes
		// made in ChatActivity appear on return.
		if (adapter == null)
			adapter = new ChatAdapter();
		getHistory();
		// The empty placeholder is only ever hidden here, and only when at least one row was
		// loaded.
		if(historys!=null && historys.size()>0)
			emptylayout.setVisibility(View.GONE);
		// Converts lastTime on the freshly loaded rows to display form; the update in getHistory
		// has already been written, so the database keeps the stored value.
		setTime();
		chatListView.setAdapter(adapter);
		chatListView.setOnItemClickListener(this);
		super.onResume();
	}

	private void initView() {
		emptylayout = (LinearLayout) chatLayout
				.findViewById(R.id.chathistory_empty);
		chatListView = (SwipeMenuListView) chatLayout
				.findViewById(R.id.chat_list);
		app = (LeBaoBeiApp) getActivity().getApplication();
		// Sets up FaceConversionUtil with the activity before any type-0 row calls
		// getExpressionString.
		FaceConversionUtil.getInstace().getFileText(getActivity());
	}

	/**
	 * Loads every ChatHistory row, then for each OutlineRecord updates the row with the same rid
	 * (image, content, type, time) or creates and saves a new one. Trace with rows [A] and a
	 * record for C: at j=0, A doesn't match and j is the last index, so C is appended. The list
	 * now has two rows, so j=1 runs, matches the new C, updates it and breaks.
	 */
	private void getHistory() {
		Log.i("ChatFragment", "gethistor zhixing");
		try {
			db.createTableIfNotExist(OutlineRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		long temp = System.currentTimeMillis();
		try {
			// findAll is used only after findFirst shows the table has rows; otherwise an empty
			// list is used, so later code can call size() on it.
			if (db.findFirst(ChatHistory.class) != null) {
				historys = (ArrayList<ChatHistory>) db
						.findAll(ChatHistory.class);
			} else {
				historys = new ArrayList<ChatHistory>();
			}
		} catch (DbException e2) {
			e2.printStackTrace();
		}
		// Reset so a record list from an earlier load never survives into one where the table is
		// now empty.
		outHistories = null;
		OutlineRecord outlineRecord = null;
		try {
			outlineRecord = db.findFirst(OutlineRecord.class);
		} catch (DbException e1) {
			e1.printStackTrace();
		}
		if (outlineRecord != null) {
			try {
				outHistories = (ArrayList<OutlineRecord>) db
						.findAll(OutlineRecord.class);
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// When several records share a rid, each overwrites the same row in turn, so the last
			// one in findAll order decides the row's content, type and time.
			for (int i = 0; i < outHistories.size(); i++) {
				for (int j = 0; j < historys.size(); j++) {
					if (outHistories.get(i).getRId()
							.equals(historys.get(j).getRid())) {
						ChatHistory history = historys.get(j);
						try {
							history.setImgurl(getImageUrl(outHistories.get(i)
									.getRId()));
						} catch (DbException e) {
							e.printStackTrace();
						}
						history.setLastContent(outHistories.get(i).getContent());
						history.setType(outHistories.get(i).getType());
						history.setLastTime(outHistories.get(i).getTime());
						try {
							db.update(history);
						} catch (DbException e) {
							e.printStackTrace();
						}
						break;
					} else {
						// Reached only on the final index of a scan that found no match so far, so
						// a record with an unknown rid creates one new row.
						if (j == historys.size()-1) {
							ChatHistory history = new ChatHistory();
							try {
								history.setImgurl(getImageUrl(outHistories.get(
										i).getRId()));
							} catch (DbException e) {
								e.printStackTrace();
							}
							history.setLastContent(outHistories.get(i)
									.getContent());
							history.setType(outHistories.get(i).getType());
							history.setLastTime(outHistories.get(i).getTime());
							history.setRid(outHistories.get(i).getRId());
							history.setRname(outHistories.get(i).getRName());
							try {
								db.save(history);
							} catch (DbException e) {
								e.printStackTrace();
							}
							historys.add(history);
						}
					}
				}
				// With no rows at all the inner loop never runs, so the first record's row is
				// created here; after that the list has one row and later records go through the
				// inner loop.
				if (historys.size() == 0) {

					ChatHistory history = new ChatHistory();
					try {
						history.setImgurl(getImageUrl(outHistories.get(i)
								.getRId()));
					} catch (DbException e) {
						e.printStackTrace();
					}
					history.setLastContent(outHistories.get(i).getContent());
					history.setType(outHistories.get(i).getType());
					history.setLastTime(outHistories.get(i).getTime());
					history.setRid(outHistories.get(i).getRId());
					history.setRname(outHistories.get(i).getRName());
					try {
						db.save(history);
					} catch (DbException e) {
						e.printStackTrace();
					}
					historys.add(history);
				}
			}
		}

		// Logs how many milliseconds the load and merge took.
		Log.i("ChatFragment", "执行时间：" + (System.currentTimeMillis() - temp));
	}

	/**
	 * Looks up the Friend by rid as primary key and returns null when none exists, so the image
	 * loader shows its empty-URI placeholder.
	 */
	private String getImageUrl(String rid) throws DbException {
			Friend f=db.findById(Friend.class, rid);
			return f == null ? null : f.getImageurl();
	}

	/**
	 * Rows with no lastTime are skipped. The broadcast path in receiver reloads the list without
	 * calling this.
	 */
	private void setTime() {
		for (int i = 0; i < historys.size(); i++) {
			if (historys.get(i).getLastTime() != null)
				historys.get(i).setLastTime(
						Timeutil.parseTime(historys.get(i).getLastTime()));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Type 4 marks a pending friend request, which opens the accept dialog instead of a chat;
		// "rid" and "rn" carry the peer's id and name to ChatActivity.
		if(historys.get(position).getType()!=4)
		{
			chatListView.setSelection(position);
			Intent intent = new Intent(getActivity(), ChatActivity.class);
			intent.putExtra("rid", historys.get(position).getRid());
			intent.putExtra("rn", historys.get(position).getRname());
			startActivity(intent);
		}else{
			showAddFriendDialog(historys.get(position),position);
		}
	}

	/**
	 * Neutral only closes the dialog. Negative (ignore) drops the row from the list and database,
	 * and deletes OutlineRecords that match both rid and type so they are not merged back.
	 * Positive sends the acceptance. position is fixed when the dialog opens.
	 */
	private void showAddFriendDialog(final ChatHistory history,final int position) {
		// 添加
		dialog = new AddFriendDialog(history);
		dialog.setListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					dialog.dismiss();
					break;
				case DialogInterface.BUTTON_NEGATIVE: // 忽略
					historys.remove(position);
					try {
						// Both deletes share one try: if the first throws, the second is skipped,
						// while the in-memory row is already removed.
						db.deleteById(ChatHistory.class,history.getRid());
						db.delete(OutlineRecord.class, WhereBuilder.b("rId", "=", history.getRid())
							.and("type", "=", history.getType()));
					} catch (DbException e) {
						Log.e(this.getClass().getSimpleName(), e.getMessage());
					}
					adapter.notifyDataSetChanged();
					((TableActivity)getActivity()).changeCount(); 
					break;

				case DialogInterface.BUTTON_POSITIVE: // 同意申请
					addFriend(history.getRid(), position,history.getRname());
					break;
				default:
					break;
				}

			}
		});
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		dialog.show(ft, "addfriend");
	}

	/**
	 * Sends a GET with a 300000 ms timeout. The body is cut after the first '>' and then between
	 * the next '>' and the last '<'. For example, <?xml ...?><string>1</string> yields "1". Only
	 * "1" leads to the socket message and ADDSUCCESS with the position in arg1; any other result
	 * posts no message.
	 */
	protected void addFriend(final String uid, final int position,String uname) {
		HttpUtils utils = new HttpUtils(300000);
		String url = "http://service.example/LBBService.asmx/AddUserrelation?uid="
				+ app.getUid() + "&rid=" + uid;
		// Socket message fields: sender id and name, receiver id and name, an empty content and
		// token, and type agreeAdd.
		final String agree = "sid:" + app.getUid() + "sn:"
				+ app.getUname() + "rid:" + uid+"rn:"+uname+"c:token:type:agreeAdd";
		utils.send(HttpRequest.HttpMethod.GET, url,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(ADDFAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						result = result.substring(result.indexOf(">") + 1);
						result = result.substring(result.indexOf(">") + 1,
								result.lastIndexOf("<"));
						Log.i(this.getClass().getSimpleName(), result);
						if (result.equals("1")) {// 同意好友请求
							SocketThreadManager.sharedInstance().sendMsg(
									agree.getBytes(), null);
							Message message=handler.obtainMessage();
							message.what=ADDSUCCESS;
							message.arg1=position;
							handler.sendMessage(message);
						}
					}
				});
	}

	/**
	 * Reloads from the database and refreshes the list. The adapter reads the historys field on
	 * each call, so notifyDataSetChanged picks up the new list without being set again.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收到新消息
			getHistory();
			Log.i("ChatFragment", "fragment 收到新消息");
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there; it turns results from the HTTP
	 * callback and the delete thread into UI changes.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case ADDSUCCESS:
				try {
					addFriendSuccess(msg.arg1);
				} catch (DbException e) {
					Log.i(this.getClass().getSimpleName(), e.getMessage());
				}
				// Closes the add-friend dialog after the row has been converted.
				dialog.dismiss();
				break;
			case DELETEHISTORY_SUCCESS:
				// remove(Object) matches the same ChatHistory instance captured in
				// onMenuItemClick; if getHistory has replaced the list since, nothing matches and
				// the list stays as it is.
				historys.remove(msg.obj);
				adapter.notifyDataSetChanged();
				break;
			case DELETEHISTORY_FAIL:
				Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
				break;
			case ADDFAIL:
				dialog.dismiss();
				break;
			}
		}
	};

	/**
	 * Renders historys by position. getItem and getItemId return placeholders because this
	 * fragment indexes historys directly.
	 */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return historys.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row once and caches its views in the tag; the avatar is made square, with
			// each side set to app.gethWidth().
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.layout_chatlist_listitem, null);
				holder = new ViewHolder();
				holder.pro = (CircleImageView) convertView
						.findViewById(R.id.chatlist_pro);
				holder.name = (TextView) convertView
						.findViewById(R.id.chatlits_name);
				holder.lc = (TextView) convertView
						.findViewById(R.id.chatlist_lastinfo);
				holder.lt = (TextView) convertView.findViewById(R.id.chatlist_lt);
				holder.xiaodian=(TextView)convertView.findViewById(R.id.chatlist_littlecurcle);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.pro
						.getLayoutParams();
				params.height = app.gethWidth();
				params.width = app.gethWidth();
				holder.pro.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows are reset first, so an old avatar or unread dot does not carry over to
			// another conversation.
			holder.pro.setImageResource(R.drawable.ic_empty);
			holder.name.setText(historys.get(position).getType()!=4? historys.get(position).getRname():"一条验证信息");
			holder.lt.setText(historys.get(position).getLastTime());
			holder.xiaodian.setVisibility(View.GONE);
			// Type 0 is text with emoji spans. Types 1 and 2 show fixed labels. Types 4 and 5 show
			// the peer's name with request or acceptance text and hide the avatar.
			if(historys.get(position).getType() == 0){
				SpannableString stringsend = FaceConversionUtil.getInstace()
						.getExpressionString(getActivity(),
								historys.get(position).getLastContent());
				holder.lc.setText(stringsend);
			}
			switch (historys.get(position).getType()) {

			case 1:
				holder.lc.setText("图片");
				holder.pro.setVisibility(View.VISIBLE);
				break;

			case 2:
				holder.lc.setText("语音");
				holder.pro.setVisibility(View.VISIBLE);
				break;
				
			case 4:
				holder.lc.setText(historys.get(position).getRname()+"请求加您为好友");
				holder.pro.setVisibility(View.INVISIBLE);
				break;
			case 5:
				holder.lc.setText(historys.get(position).getRname()+"同意了你的请求");
				holder.pro.setVisibility(View.INVISIBLE);
				break;

			default:
				break;
			}
			// The dot shows when any pending record has this row's rid, except on request rows,
			// which already announce themselves.
			if(outHistories!=null){
				for(OutlineRecord outHistory:outHistories){
					if(outHistory.getRId().equals(historys.get(position).getRid())){
						if(historys.get(position).getType()!=4){
							holder.xiaodian.setVisibility(View.VISIBLE);
							Log.i("ChatFragment", "outhistory的内容："+outHistory.getContent()+";"+outHistory.getRId()+";"+outHistory.getSId());
						}
						break;
					}
				}
			}
			// A null URL shows the empty-URI placeholder set in initImageLoader.
			imageLoader.displayImage(historys.get(position).getImgurl(),
					holder.pro, options);
			return convertView;
		}

		/**
		 * Builds a local path from the part of imgurl after its last '/'. For example,
		 * ".../p/b.jpg" becomes "mnt/sdcard/lebaobei/img/portrait/b.jpg"; a null URL gives the
		 * no.gif path.
		 */
		private String getlocal(int positon) {
			String url = historys.get(positon).getImgurl();
			if (url != null) {
				url = "mnt/sdcard/lebaobei/img/portrait"
						+ url.substring(url.lastIndexOf("/"));
			} else {
				url = "mnt/sdcard/lebaobei/img/portrait/no.gif";
			}
			return url;
		}

		class ViewHolder {
			CircleImageView pro;
			TextView name;
			TextView lc;
			TextView lt;
			TextView xiaodian;
		}
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * Builds one red delete item, 90 dp wide, which becomes index 0 in onMenuItemClick.
	 */
	private SwipeMenuCreator createSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
						.getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
						0x3F, 0x25)));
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
	 * Converts dp to pixels with the screen density and truncates; for example, 90 dp at density
	 * 2.0 gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
		// Index 0 is delete: it removes the ChatHistory row and the Chat messages with its rid on
		// a worker thread, then lets the handler update the list.
		switch (index) {
		case 0:
			final ChatHistory history = historys.get(position);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs off the main thread. The row is taken out of the list back on the
					// handler, which also refreshes the UI.
					try {
						db.delete(history);
						db.delete(Chat.class, WhereBuilder.b("rid", "=", history.getRid()));
						handler.obtainMessage(DELETEHISTORY_SUCCESS, history).sendToTarget();
					} catch (DbException e) {
						handler.sendEmptyMessage(DELETEHISTORY_FAIL);
						e.printStackTrace();
					}
				}
			}).start();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
