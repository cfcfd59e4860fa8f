/*
 * Shows the user's friends in a swipeable list inside a pull-to-refresh frame, with a live name
 * search and an add-friend popup. The list starts from the friends cached on the application
 * object. It is fetched from the relation service over HTTP when that cache is empty or when the
 * user pulls down, and the HTTP callback posts the parsed list to the handler, which swaps it in
 * and saves a copy to the database in the background. The friends list is shared state: the
 * contact adapter, the search filter, the header count and both click paths all index into it.
 * Swiping a row offers delete, which asks for confirmation, posts the removal to the service and,
 * on success, drops the friend and their chat history locally.
 */
package com.lanronex.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.customer.PinnedHeaderExpandableListView;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.SearchEntry;
import com.lanronex.utils.DisplayUtil;
import com.lanronex.utils.ImageDownUtil;
import com.lanronex.utils.SoftUtils;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * The activity is itself the listener for its widgets, so one instance handles child clicks,
 * pinned headers, button clicks, search text, row clicks and swipe-menu clicks; onClick and
 * onItemClick tell their sources apart by view id.
 */
public class ContactsActivity extends BaseActivity implements
		ExpandableListView.OnChildClickListener,
		PinnedHeaderExpandableListView.OnHeaderUpdateListener, View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener, SwipeMenuListView.OnMenuItemClickListener {

	protected static final String TAG = null;

	private PopupWindow addfriendwindow;

	private EditText searchEdittext;

	private Button cancleSearchBt;

	private LinearLayout searchResultlayout;

	private ListView searchResultListview;

	private SearchAdapter searchAdapter;

	protected static final int DELETESUCCESS = 100;

	// 联系人控件
	private SwipeMenuListView contactsListview;

	private TextView headTextView;
	private SwipListAdapter adapter;

	/**
	 * Current friend list, set in setData, replaced whole when a handler message carries a list,
	 * and shrunk by deleteFriendSuccess; every adapter and click handler reads it by position.
	 */
	private ArrayList<Friend> friends;
	/**
	 * Group titles for the pinned header and the expandable adapter; setData adds the single entry
	 * at index 0.
	 */
	private ArrayList<String> group;
	/**
	 * Matches for the current search text, rebuilt on each text change and drawn by SearchAdapter.
	 */
	private ArrayList<SearchEntry> search;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	private LeBaoBeiApp app;
	private PtrClassicFrameLayout ptrFrame;
	private ImageDownUtil downUtil;

	/**
	 * Main-thread handler. Message 1 may carry a fetched list and always ends the pull-to-refresh;
	 * DELETESUCCESS carries the friend the server confirmed as removed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.what == 1) {
					// A null obj, as sent by sendEmptyMessage, keeps the current list, so the
					// count and the end of the refresh still run after a failed or unparsed load.
					// With three friends the header reads 小镇的朋友(3).
					if (msg.obj != null) {
						friends = (ArrayList<Friend>) msg.obj;
					}
					headTextView.setText("小镇的朋友(" + friends.size() + ")");
					ptrFrame.refreshComplete();
					adapter.notifyDataSetChanged();
					// Saving runs off the main thread, on a copy of the list as it is now.
					final ArrayList<Friend> saved = new ArrayList<Friend>(friends);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The database handle may not exist yet, so it is created before
								// saveOrUpdateAll uses it.
								if(app.db==null){
									app.createDbUtil();
								}
								app.db.saveOrUpdateAll(saved);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}).start();					
				}
				break;
			case DELETESUCCESS:
				// Closes the confirmation dialog kept from onMenuItemClick before the friend is
				// removed locally.
				ad.dismiss();
				deleteFriendSuccess((Friend) msg.obj);
				break;
			}
		};
	};

	/**
	 * Hides the soft keyboard on entry, builds the views, then swaps the base title bar's done
	 * button for the image button whose clicks reach imageClick.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.layout_me_contacts);
		super.onCreate(savedInstanceState);
		SoftUtils.hideSoft(this);
		initImageLoader();
		initView();
		this.doneBt.setVisibility(View.GONE);
		this.imageBt.setVisibility(View.VISIBLE);
		titleView.setText("好友列表");
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// Placeholder while loading or when the URL is empty, error image on failure, cached in
		// memory and on disk, decoded as RGB_565, which takes half the memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void onResume() {
		// Re-attaches the adapters on each resume, so both lists rebuild their rows from the
		// current friends and search data.
		if (adapter != null) {
			contactsListview.setAdapter(adapter);
		}
		if(searchAdapter!=null){
			searchResultListview.setAdapter(searchAdapter);
		}
		searchResultListview.setOnItemClickListener(this);
		super.onResume();
	}

	protected void initView() {
		super.initView();
		searchEdittext = (EditText) findViewById(R.id.me_contacts_search);
		cancleSearchBt = (Button) findViewById(R.id.cancleserch);
		searchResultlayout = (LinearLayout) findViewById(R.id.search_bg);
		searchResultListview = (ListView) findViewById(R.id.searchResultlistview);
		// The box starts unfocusable, so a tap arrives as a click in onClick and opens the search
		// panel instead of typing straight away.
		clearSearchFocus();
		searchEdittext.addTextChangedListener(this);
		searchEdittext.setOnClickListener(this);
		cancleSearchBt.setOnClickListener(this);
		contactsListview = (SwipeMenuListView) findViewById(R.id.contacts_list);
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.contacts_ptrlayout);
		downUtil = new ImageDownUtil();
		// The header is added before onResume first calls setAdapter; it takes row position 0,
		// which onItemClick offsets by one.
		contactsListview.addHeaderView(initHeadView());
		adapter = new SwipListAdapter();
		searchAdapter = new SearchAdapter();
		SwipeMenuCreator creator = createSwipeMenu();
		contactsListview.setMenuCreator(creator);
		contactsListview.setOnMenuItemClickListener(this);
		contactsListview.setOnItemClickListener(this);
		setPtr();
		initPopupWindow();
		// setData assigns app. The adapters' getView and the refresh handler read app, so it must
		// run before they do.
		setData();
	}

	/**
	 * Only id 0 yields a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog ad = null;

		switch (id) {
		case 0: {
			ad = new Dialog(this);
			ad.setTitle("...");
		}
			break;
		}

		return ad;
	}

	/**
	 * Builds the add-friend popup from a single padded text view; tapping it starts
	 * AddFriendActivity and closes the popup.
	 */
	private void initPopupWindow() {
		TextView view = new TextView(this);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		view.setBackgroundResource(R.drawable.addbg);
		view.setText("添加好友");
		view.setTextColor(Color.parseColor("#46acff"));
		view.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.addfriendsicn_14, 0, 0, 0);
		view.setCompoundDrawablePadding(DisplayUtil.dp2px(
				getApplicationContext(), 10));
		view.setPadding(DisplayUtil.dp2px(getApplicationContext(), 10),
				DisplayUtil.dp2px(getApplicationContext(), 10),
				DisplayUtil.dp2px(getApplicationContext(), 10),
				DisplayUtil.dp2px(getApplicationContext(), 10));
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						AddFriendActivity.class);
				startActivity(intent);
				addfriendwindow.dismiss();
			}
		});
		// Not focusable, so key events stay with the activity. Outside touches dismiss it, which
		// PopupWindow only does when it has a background drawable.
		addfriendwindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,false);
		addfriendwindow.setOutsideTouchable(true);
		addfriendwindow.setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Inflates the header row that holds the group title; its TextView is kept so the handler can
	 * update the count.
	 */
	private View initHeadView() {
		View v = View.inflate(getApplicationContext(),
				R.layout.layout_me_contacts_group, null);
		headTextView = (TextView) v.findViewById(R.id.group_text);
		headTextView.setText("小镇的朋友");
		return v;
	}

	private void setPtr() {
		// A pull-down starts a fresh fetch; the handler calls refreshComplete when message 1
		// arrives, whether the request succeeded or failed.
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				loadfromnet(
						app,
						"http://api.example/LBBService.asmx/GetUserrelation?uid="
								+ app.getUid());
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// A refresh may start only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
		// Horizontal drags are left to the swipe menu instead of starting a refresh.
		ptrFrame.disableWhenHorizontalMove(true);
	}

	/**
	 * Fetches the relation list with a GET and reports back only through handler messages, so the
	 * list and views change in handleMessage.
	 */
	private void loadfromnet(LeBaoBeiApp app, String url) {
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// The JSON array is cut from the first '[' to the last ']' of the body; for
				// example abc[{..},{..}]xyz yields [{..},{..}], which Gson turns into Friend
				// objects. A body without '[' sends no list.
				if (result.indexOf("[") != -1) {
					String json = result.substring(result.indexOf("["),
							result.lastIndexOf("]") + 1);
					Gson gson = new Gson();
					Type lt = new TypeToken<ArrayList<Friend>>() {
					}.getType();

					Log.i(TAG, "加载列表完成");
					Message message = handler.obtainMessage();

					message.obj = gson.fromJson(json, lt);

					message.what = 1;

					handler.sendMessage(message);
				}
				// An empty message 1 follows in every case, also after a list was sent; the
				// handler then keeps the list just set and only updates the count and views again.
				if (handler != null)
					handler.sendEmptyMessage(1);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the empty message still ends the pull-to-refresh animation.
				if (handler != null)
					handler.sendEmptyMessage(1);
				Log.i(TAG, "加载失败");
			}
		});
	}

	/**
	 * Starts from the app-wide friends cache and loads from the network only when that gives no
	 * friends; the loaded list arrives later through the handler.
	 */
	private void setData() {
		app = (LeBaoBeiApp) getApplication();
		group = new ArrayList<String>();
		search = new ArrayList<SearchEntry>();
		if (app.getFriends() != null) {
			friends = app.getFriends();
		} else {
			friends = new ArrayList<Friend>();
		}
		group.add("小镇的朋友");
		if (friends.size() == 0) {
			loadfromnet(
					app,
					"http://api.example/LBBService.asmx/GetUserrelation?uid="
							+ app.getUid());
		}
	}

	// 返回键
	public void back(View v) {
		stopActivity();
	}

	private void stopActivity() {
		finish();
		// Slides out in the direction opposite to the one used when chat opens.
		overridePendingTransition(R.anim.base_slide_left_in,
				R.anim.base_slide_right_out);
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Only group 0 exists, so childPosition alone indexes friends.
		openActivity(groupPosition, childPosition);
		return false;
	}

	/**
	 * Opens chat with the friend's uid as rid and name as rn; groupPosition does not affect the
	 * choice.
	 */
	private void openActivity(int groupPosition, int childPosition) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("rid", friends.get(childPosition).getUid());
		intent.putExtra("rn", friends.get(childPosition).getUname());
		startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
	}

	/**
	 * A fresh group-title row for the pinned header; updatePinnedHeader fills in its text.
	 */
	@Override
	public View getPinnedHeader() {
		View view = View.inflate(getApplicationContext(),
				R.layout.layout_me_contacts_group, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	@Override
	public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
		TextView textView = (TextView) headerView
				.findViewById(R.id.group_text);
		// Title of the visible group plus the friend count, e.g. 小镇的朋友(5) for five friends.
		textView.setText(group.get(firstVisibleGroupPos));
		textView.append("(" + friends.size() + ")");
	}

	/**
	 * Expandable form of the contacts: group titles from group and, under each group, one child
	 * per friend, indexed straight into friends whatever the group.
	 */
	private class MyExpandableAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		class ViewHolder {
			ImageView image;
			TextView name;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.layout_me_contacts_child, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.child_pro);
				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				// The avatar is forced to a square with sides of the app's gethWidth value.
				params.height = app.gethWidth();
				params.width = app.gethWidth();
				holder.image.setLayoutParams(params);
				holder.name = (TextView) convertView
						.findViewById(R.id.child_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			imageLoader.displayImage(friends.get(childPosition).getImageurl(),
					holder.image, options);

			switch (groupPosition) {
			case 0:
				if (friends.size() > 0) {
					holder.name.setText(friends.get(childPosition).getUname());
				}
				break;
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Every group reports the full friend count.
			return friends.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return group.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return group.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.layout_me_contacts_group, null);
			}
			TextView textView = (TextView) convertView
					.findViewById(R.id.group_text);
			textView.setText(group.get(groupPosition));
			switch (groupPosition) {
			case 0:
				textView.append("(" + friends.size() + ")");
				break;
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	@Override
	public void onClick(View v) {
		// A tap on the search box opens the panel only while the cancel button is hidden, which is
		// how search being closed is detected.
		switch (v.getId()) {
		case R.id.me_contacts_search:
			if (cancleSearchBt.getVisibility() == View.GONE) {
				showSearch();
			}
			break;
		case R.id.cancleserch:
			cancleSearch();
			break;
		}
	}

	/**
	 * Clearing the text fires afterTextChanged, which empties the results, before the box is made
	 * unfocusable and the panel is hidden.
	 */
	private void cancleSearch() {
		SoftUtils.hideSoft(searchEdittext, getApplicationContext());
		searchEdittext.setText("");
		clearSearchFocus();
		cancleSearchBt.setVisibility(View.GONE);
		searchResultlayout.setVisibility(View.GONE);

	}

	/**
	 * Makes the box focusable again, since clearSearchFocus turned that off, then shows the cancel
	 * button and result panel; the button's visibility is the search state other methods read.
	 */
	private void showSearch() {
		searchEdittext.setFocusable(true);
		searchEdittext.setFocusableInTouchMode(true);
		searchEdittext.requestFocus();
		cancleSearchBt.setVisibility(View.VISIBLE);
		searchResultlayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.i("ContactsActivity", "搜索框中的文字" + s);
		// Empty text clears the results instead of matching every friend, as contains would for an
		// empty string.
		if (TextUtils.isEmpty(s)) {
			if (search != null) {
				search.clear();
			}
		} else {
			setSearchData(s);
		}
		searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Case-sensitive substring match on each friend's name; typing 小 matches both 小明 and 大小. Every
	 * hit is copied into a SearchEntry with uid, image URL and name.
	 */
	private void setSearchData(Editable s) {
		if (search != null) {
			search.clear();
		}
		for (int i = 0; i < friends.size(); i++) {
			if (friends.get(i).getUname().contains(s)) {
				SearchEntry entry = new SearchEntry();
				entry.setId(friends.get(i).getUid());
				entry.setImgurl(friends.get(i).getImageurl());
				entry.setName(friends.get(i).getUname());
				search.add(entry);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open search and consumes the key; otherwise stopActivity runs and
		// the key still goes on to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cancleSearchBt.getVisibility() == View.VISIBLE) {
				cancleSearch();
				return true;
			} else {
				stopActivity();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Draws search results with the same row layout and square avatar as the contact list.
	 */
	class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return search.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			ImageView image;
			TextView name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.layout_me_contacts_child, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.child_pro);
				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = app.gethWidth();
				params.width = app.gethWidth();
				holder.image.setLayoutParams(params);
				holder.name = (TextView) convertView
						.findViewById(R.id.child_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			imageLoader.displayImage(search.get(position).getImgurl(),
					holder.image, options);
			holder.name.setText(search.get(position).getName());
			return convertView;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, ChatActivity.class);
		Log.i(getClass().getSimpleName(), parent.getId() + ";");
		Log.i(getClass().getSimpleName(), contactsListview.getId() + ";");
		// Both lists route here; the parent's id tells a contact-list tap from a search-result
		// tap.
		if (parent.getId() == contactsListview.getId()) {
			// position 0 is the list header
			if (position==0) {
				return;
			}
			// Row 3 of the list is friends index 2.
			intent.putExtra("rid", friends.get(position-1).getUid());
			intent.putExtra("rn", friends.get(position-1).getUname());
		} else {
			// Search rows have no header, so position indexes search directly.
			intent.putExtra("rid", search.get(position).getId());
			intent.putExtra("rn", search.get(position).getName());
		}
		startActivity(intent);
		overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
	}

	private void clearSearchFocus() {
		// Keeps the box from taking focus until showSearch turns focus back on.
		searchEdittext.setFocusable(false);
		searchEdittext.setFocusableInTouchMode(false);
	}

	@Override
	public void imageClick(View v) {
		// Toggles the add-friend popup just below the tapped view.
		if (!addfriendwindow.isShowing()) {
			addfriendwindow.showAsDropDown(v);
		} else {
			addfriendwindow.dismiss();
		}
	}
	
	
	//构建侧滑点击菜单
	private SwipeMenuCreator createSwipeMenu(){
		// Every row gets a single delete item, which onMenuItemClick receives as index 0.
		SwipeMenuCreator creator = new SwipeMenuCreator(){
			
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.ic_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		return creator;
	}
	
	//dp转换px
	private int dp2px(int dp) {
		// Scales by the display density; at density 2.0, 90 dp gives 180 px, truncated by the
		// cast.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	/**
	 * Backs the swipeable contact list. Its positions are friends indexes, as the ListView shows
	 * the header row outside this adapter's count.
	 */
	class SwipListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		class ViewHolder {
			ImageView image;
			TextView name;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.layout_me_contacts_child, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.child_pro);
				ViewGroup.LayoutParams params = holder.image.getLayoutParams();
				params.height = app.gethWidth();
				params.width = app.gethWidth();
				holder.image.setLayoutParams(params);
				holder.name = (TextView) convertView
						.findViewById(R.id.child_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			imageLoader.displayImage(friends.get(position).getImageurl(),
					holder.image, options);
			if (friends.size() > 0) {
				holder.name.setText(friends.get(position).getUname());
			}
			return convertView;
		}
		
	}

	/**
	 * Confirmation dialog from the last swipe delete, kept in a field so the handler can dismiss
	 * it after the server confirms.
	 */
	private AlertDialog ad;

	/**
	 * Posts uid and rid as form fields with a 60 000 ms timeout. Only a successful response
	 * reaches the handler; a failure shows a toast and leaves the list as it is.
	 */
	private void deleteFriend(final Friend friend) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", app.getUid());
		params.addBodyParameter("rid", friend.getUid());
		HttpUtils utils = new HttpUtils(60 * 1000);
		utils.send(HttpRequest.HttpMethod.POST,
				"http://api.example/LBBService.asmx/DeleteUserrelation", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "删除失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The friend is handed to the handler rather than removed here, so removal
						// and refresh happen together in handleMessage.
						Message msg = handler.obtainMessage();
						msg.what = DELETESUCCESS;
						msg.obj = friend;
						handler.sendMessage(msg);
					}
				});

	}

	/**
	 * Removes the friend from the list by equals, then deletes the stored friend and the
	 * ChatHistory row whose id is the friend's uid. A database error is only printed, so the toast
	 * and list refresh still happen.
	 */
	private void deleteFriendSuccess(Friend friend) {
		friends.remove(friend);
		try {
			if(app.db==null){
				app.createDbUtil();
			}
			app.db.delete(friend);
			app.db.deleteById(ChatHistory.class, friend.getUid());
		} catch (DbException e) {
			e.printStackTrace();
		}
		Toast.makeText(getApplicationContext(), "成功移除好友",
				Toast.LENGTH_SHORT).show();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			// The friend is looked up again by position when the confirm button is pressed; the
			// negative button adds nothing beyond the dialog's own dismissal.
			ad = new AlertDialog.Builder(this)
					.setMessage("确认删除" + friends.get(position).getUname())
					.setTitle("...")
					.setPositiveButton("果断删除",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteFriend(friends.get(position));
								}
							})
					.setNegativeButton("算了，开玩笑的",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			ad.show();
			break;

		}	
		// In this swipe-menu library, returning false closes the menu after the click.
		return false;
	}

}
