/*
 * Shows a teacher's feed of posts, each with up to three comments, in an expandable list with a
 * profile header, pull-to-refresh and paging when the user scrolls to the bottom. onCreate first
 * reads posts from a per-user xUtils database, and only when none are cached does it fetch the
 * first page over HTTP. getdataFromNet posts the page request; its callback replaces or extends
 * the shared mDynamicContent, writes it back to the database on a worker thread, and sends the
 * mode to mHandler, which refreshes MyDynamicAdapter. The adapter and DynamicClickListener index
 * straight into mDynamicContent by group and child position.
 */
package com.lanronex.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.BabyIndexItem;
import com.lanronex.appteacher.R;
import com.lanronex.customer.CircleImageView;
import com.lanronex.entrys.BBSComment;
import com.lanronex.entrys.Diary;
import com.lanronex.entrys.DynamicEntry;
import com.lanronex.utils.StringUtils;
import com.lanronex.utils.Timeutil;
import com.google.gson.Gson;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the list's scroll listener, so onScroll and onScrollStateChanged drive the
 * load-more paging.
 */
public class DynamicFragment extends Fragment implements
		AbsListView.OnScrollListener {

	/**
	 * Message code for a failed request; unlike CHECKNET, its handler case also ends the
	 * pull-to-refresh animation.
	 */
	protected static final int LOADFAILURE = 0x0009;

	private ExpandableListView pulldynamic;

	private View dynamic;


	private MyDynamicAdapter adapter;

	private static final String TAG = "DynamicDynamicFragment";
	private DisplayImageOptions options;

	private ImageLoader imageLoader;

	/**
	 * Posts currently shown; first load and refresh replace it, load more appends to its teacher
	 * list, and every adapter and click lookup reads it by position.
	 */
	private DynamicEntry mDynamicContent;

	/**
	 * Set by onScroll whenever the last adapter row, footer included, is on screen.
	 */
	boolean isBottom;

	/** true while a load-more request is in flight; no other is started until it ends */
	private boolean loadingMore;

	/**
	 * Footer line that is reused to show load-failure, no-more and empty-feed messages.
	 */
	private TextView footerTextView;
	
	/**连接网络失败*/
	public static final int CHECKNET = 0x0005;

	public PtrClassicFrameLayout ptrFrame;
	private DbUtils dbUtils;

	/**
	 * Request modes passed to getdataFromNet; once a response is handled, the same value is sent
	 * as the message code to mHandler.
	 */
	public static final int CMODE_FIRST = 0X0006;
	public static final int CMODE_REFRESH = 0X0007;
	public static final int CMODE_LOADMORE = 0X0008;

	/**
	 * Built when the fragment is constructed, so messages run on that thread's looper and can
	 * touch views even though requests start from other threads.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case CMODE_FIRST:
				adapter.notifyDataSetChanged();
				break;
			case CMODE_REFRESH:
				ptrFrame.refreshComplete();
				adapter.notifyDataSetChanged();
				break;
			case CMODE_LOADMORE:
				adapter.notifyDataSetChanged();
				break;
			case CHECKNET:
				Toast.makeText(getActivity(), "加载失败，请检查网络", Toast.LENGTH_SHORT)
						.show();
				break;
				case LOADFAILURE:
					Toast.makeText(getActivity(), "加载失败，请检查网络", Toast.LENGTH_SHORT)
					.show();
					ptrFrame.refreshComplete();
					break;
			default:
				break;
			}
			// Runs after every message, so the footer only shows once the rows overflow the list
			// height.
			footerTextView.setVisibility(isFullScreen() ? View.VISIBLE
					: View.GONE);
		};
	};

	/**
	 * 当前页面
	 */
	private int page = 1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Width from the application is used as the side length of the square portrait.
		LeBaoBeiApp app = (LeBaoBeiApp) getActivity().getApplication();
		dynamic = inflater.inflate(R.layout.layout_dynamic, container, false);
		init();
		View v = View.inflate(getActivity(), R.layout.top_headlayout, null);
		CircleImageView portritedview = (CircleImageView) v.findViewById(R.id.top_portrait);
		TextView name = (TextView) v.findViewById(R.id.top_name);
		name.setText(app.getUname());
		// Header and footer are both added before setAdapter below, the order that older ListView
		// versions require.
		pulldynamic.addHeaderView(v);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) portritedview
				.getLayoutParams();
		params.width = app.gethWidth();
		params.height = app.gethWidth();
		portritedview.setLayoutParams(params);
		imageLoader.displayImage(app.getImageUrl(), portritedview, options);
		// The adapter outlives the view, so a recreated view shows the posts already held in
		// mDynamicContent.
		if (adapter == null) {
			adapter = new MyDynamicAdapter();
		}
		pulldynamic.setAdapter(adapter);
		return dynamic;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LeBaoBeiApp app = (LeBaoBeiApp) getActivity().getApplication();
		// Each user id gets its own database directory under the app's files dir, so cached posts
		// never mix between accounts.
		dbUtils = DbUtils.create(getActivity().getApplicationContext(),
				getActivity().getFilesDir() + "/" + app.getUid(), "lbb");
		mDynamicContent = getFromDb();
		// A null result means the database read failed, and an empty teacher list means nothing is
		// cached; in either case the first page is fetched.
		if (mDynamicContent == null || mDynamicContent.getTeacher() == null
				|| mDynamicContent.getTeacher().size() == 0) {
			// The request is started off the main thread; its result reaches the list only through
			// mHandler.
			new Thread() {
				@Override
				public void run() {
					getdataFromNet(CMODE_FIRST);
					super.run();
				}
			}.start();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Recomputed here because row heights are only known once the list has been laid out.
		footerTextView.setVisibility(isFullScreen() ? View.VISIBLE
				: View.GONE);
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void init() {
		initImageLoader();

		pulldynamic = (ExpandableListView) dynamic
				.findViewById(R.id.dynamiclistview);
		pulldynamic.setOnScrollListener(this);
		// Creating the footer also sets footerTextView, which mHandler and onResume use later.
		View layout = setfooterView();
		pulldynamic.addFooterView(layout);
		
		ptrFrame = (PtrClassicFrameLayout) dynamic.findViewById(R.id.refreshtextframelayout);
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Pull-to-refresh may start only while the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Resets paging to page 1 and replaces mDynamicContent when the response arrives.
				getdataFromNet(CMODE_REFRESH);
			}
		});
		// Keys the header's last-update time to this fragment.
		ptrFrame.setLastUpdateTimeRelateObject(this);
	}

	private void initImageLoader() {

		imageLoader = ImageLoader.getInstance();

		// RGB_565 uses two bytes per pixel instead of four, at the cost of transparency.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_default)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
				.considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.build();
	}

	private View setfooterView() {
		View layout = View.inflate(getActivity(), R.layout.footer_view, null);
		footerTextView = (TextView) layout.findViewById(R.id.footer_text);
		return layout;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load more only starts when scrolling has stopped at the bottom, the rows fill the list,
		// and no earlier load-more request is still pending, so one fling cannot ask for the same
		// page twice.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isBottom
				&& isFullScreen() && !loadingMore) {
			footerTextView.setVisibility(View.VISIBLE);
			getdataFromNet(CMODE_LOADMORE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With rows 5 to 10 visible out of 11, 5 + 6 == 11 marks the bottom.
		isBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
	}

	/**
	 * 判断是否占满全屏
	 * 
	 * @return 列表项总高度是否超过列表高度
	 */
	private boolean isFullScreen() {

		// Only attached child views are counted, so this sums the heights of the rows on screen.
		int allItemHeight = 0;

		for (int i = 0; i < pulldynamic.getChildCount(); i++) {
			allItemHeight += pulldynamic.getChildAt(i).getHeight();
		}

		// Rows of 200, 300 and 250 pixels in an 800 pixel list total 750, so this returns false
		// and the footer stays hidden.
		return allItemHeight > pulldynamic.getHeight();
	}

	public void getdataFromNet(final int mode) {
		LeBaoBeiApp app = (LeBaoBeiApp) getActivity()
				.getApplication();
		RequestParams rp = new RequestParams();
		rp.addBodyParameter("classid", "");
		rp.addBodyParameter("tid", app.getUid());
		// First load and refresh always ask for page 1 and reset the counter.
		if (mode == CMODE_FIRST || mode == CMODE_REFRESH) {
			page = 1;
			rp.addBodyParameter("page", "1");
		}
		if (mode == CMODE_LOADMORE) {
			// The page number is advanced before the request; on failure the callback moves it
			// back.
			loadingMore = true;
			page = page + 1;
			rp.addBodyParameter("page", page + "");
		}
		// Ten posts per page.
		rp.addBodyParameter("num", "10");
		rp.addBodyParameter("pnum", "3");
		rp.addBodyParameter("ppage","1");
		// Timeout of 600000 milliseconds.
		HttpUtils utils = new HttpUtils(600000);
		utils.send(HttpRequest.HttpMethod.POST,
				"http://api.example/LBBService.asmx/GetTeacherAllContent", rp,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException exception, String msg) {
						Log.i("DynamicFragment", "exception:"+exception.getMessage());
						footerTextView.setText("加载失败");
						// Moving back means a page that failed, say page 3, is asked for again on
						// the next load more instead of being skipped.
						if (mode == CMODE_LOADMORE) {
							loadingMore = false;
							page--;
						}
						mHandler.sendEmptyMessage(LOADFAILURE);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						final String result = responseInfo.result;
						// Cleared before parsing, so a new load more may start as soon as this
						// page is handled.
						if (mode == CMODE_LOADMORE)
							loadingMore = false;
						//没有数据返回
						if (result.indexOf("[") == -1) {
							// An empty refresh clears the cache, so old posts are not read back on
							// the next start.
							if (mode == CMODE_REFRESH) {
								deleteFromDb();
							}
							if (mode == CMODE_LOADMORE)
								footerTextView.setText("没有更多了");
							mHandler.sendEmptyMessage(mode);
						} else {
							// Keeps only the text from the first opening brace to the last closing
							// brace, dropping anything that wraps the JSON object.
							String json = result.substring(result.indexOf("{"),
									result.lastIndexOf("}") + 1);
							Gson gson = new Gson();
							final DynamicEntry entry = gson.fromJson(json, DynamicEntry.class);
							// The empty-feed message appears only when this page and the posts
							// already shown are both empty.
							if ((entry == null || entry.getTeacher() == null || entry
									.getTeacher().size() == 0)
									&& (mDynamicContent == null
											|| mDynamicContent.getTeacher() == null || mDynamicContent
											.getTeacher().size() == 0)) {
								footerTextView.setText("啥也没有！！！");
							}
							switch (mode) {
							case CMODE_FIRST:
								mDynamicContent = entry;
								// Saving runs on its own thread so database writes stay off the
								// thread that handles the response.
								new Thread(new Runnable() {
									public void run() {
										saveIntoDb(entry);
									}
								}).start();
								break;
							case CMODE_REFRESH:
								mDynamicContent = entry;
								// Delete runs before save on the same thread, so the cache holds
								// only the refreshed page.
								new Thread(new Runnable() {
									public void run() {
										deleteFromDb();
										saveIntoDb(mDynamicContent);
									}
								}).start();
								break;
							case CMODE_LOADMORE:
								// A null list means the server had no further posts; otherwise the
								// new posts go after those already shown.
								if (entry.getTeacher() == null)
									footerTextView.setText("没有更多了");
								else
									mDynamicContent.getTeacher().addAll(
											entry.getTeacher());
							default:
								break;
							}
							mHandler.sendEmptyMessage(mode);
						}
					}
				});
	}

	/**
	 * 保存到数据库
	 * 
	 * @param entry 动态数据
	 */
	protected void saveIntoDb(DynamicEntry entry) {
		// Nothing is written when the entry has no post list.
		ArrayList<Diary> result = entry.getTeacher();
		if (result == null)
			return;
			try {
				dbUtils.createTableIfNotExist(Diary.class);
				dbUtils.saveAll(result);
				dbUtils.createTableIfNotExist(BBSComment.class);
				// Each comment gets its post's ID in dynamiID, the column getFromDb filters on to
				// reattach comments to posts.
				for (Diary diary : result) {
					for (BBSComment comment : diary.getPinglun()) {
						comment.setDynamiID(diary.getID());
					}
					dbUtils.saveAll(diary.getPinglun());
				}
			} catch (DbException e) {
				Log.e(TAG, e.getMessage());
			}
	}

	/**
	 * 从数据库获取
	 * 
	 * @return 动态数据，读取出错时为null
	 */
	protected DynamicEntry getFromDb() {
		// An empty database yields an entry whose teacher list was never set, which onCreate
		// treats as nothing cached.
		DynamicEntry entry = new DynamicEntry();
		try {
			ArrayList<Diary> result = (ArrayList<Diary>) dbUtils.findAll(Diary.class);
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					// Comments are loaded post by post, matched on the dynamiID stored by
					// saveIntoDb.
					List<BBSComment> comments = dbUtils
							.findAll(Selector.from(BBSComment.class)
									.where("dynamiID", "=",
											result.get(i).getID()));
					result.get(i).setPinglun((ArrayList<BBSComment>) comments);
				}
				entry.setTeacher(result);
			}
			return entry;
		} catch (DbException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 删除数据库中动态
	 */
	protected void deleteFromDb() {
		try {
			// Posts and comments are cleared together, so no comment is left without its post.
			dbUtils.deleteAll(Diary.class);
			dbUtils.deleteAll(BBSComment.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Click handler bound to one post row, or to one comment row when a child position is given;
	 * every branch opens BabyIndexItem with the post's fields, and whattodo selects the screen's
	 * mode.
	 */
	class DynamicClickListener implements View.OnClickListener {

		int groupposition;
		int childposition;

		/**
		 * Used for post rows; childposition stays 0.
		 */
		public DynamicClickListener(int pos) {
			this.groupposition = pos;
		}

		public DynamicClickListener(int gpos, int cpos) {
			this.groupposition = gpos;
			this.childposition = cpos;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Dispatch is by clicked view id; the name and portrait also get this listener, but no
			// case matches their ids, so those clicks do nothing.
			switch (v.getId()) {
			case R.id.dynamic_reply:
				intent = new Intent(getActivity(), BabyIndexItem.class);
				intent.putExtra("title", mDynamicContent.getTeacher()
						.get(groupposition).getTitle());
				intent.putExtra("time", mDynamicContent.getTeacher()
						.get(groupposition).getWdate());
				intent.putExtra("id", mDynamicContent.getTeacher()
						.get(groupposition).getID());
				intent.putExtra("uid", mDynamicContent.getTeacher()
						.get(groupposition).getBabyID());
				intent.putExtra("author", mDynamicContent.getTeacher()
						.get(groupposition).getUname());
				intent.putExtra("content", mDynamicContent.getTeacher()
						.get(groupposition).getContent());
				intent.putExtra("type", mDynamicContent.getTeacher()
						.get(groupposition).getN_Type());
				// The reply button opens the screen in comments mode.
				intent.putExtra("whattodo", "comments");
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.base_slide_right_in,
						R.anim.base_slide_left_out);
				break;
			case R.id.dynamic_title:
			case R.id.dynamic_content:
			case R.id.dynamic_content_image:
			case R.id.dynamic_time:
				intent = new Intent(getActivity(), BabyIndexItem.class);
				intent.putExtra("title", mDynamicContent.getTeacher()
						.get(groupposition).getTitle());
				intent.putExtra("time", mDynamicContent.getTeacher()
						.get(groupposition).getWdate());
				intent.putExtra("id", mDynamicContent.getTeacher()
						.get(groupposition).getID());
				intent.putExtra("uid", mDynamicContent.getTeacher()
						.get(groupposition).getBabyID());
				intent.putExtra("author", mDynamicContent.getTeacher()
						.get(groupposition).getUname());
				intent.putExtra("content", mDynamicContent.getTeacher()
						.get(groupposition).getContent());
				intent.putExtra("type", mDynamicContent.getTeacher()
						.get(groupposition).getN_Type());
				// Tapping the title, text, image or time opens the post to view its comments.
				intent.putExtra("whattodo", "to_view_comments");
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.base_slide_right_in,
						R.anim.base_slide_left_out);
				break;
			case R.id.dynamic_replay_content:
				// Child index 3 is the extra row that getChildrenCount adds after three comments;
				// the other indexes are real comments, so the clicked comment's id and author are
				// passed along.
				if (childposition != 3) {
					Intent rcommentIntent = new Intent(getActivity(),
							BabyIndexItem.class);
					rcommentIntent.putExtra("title", mDynamicContent
							.getTeacher().get(groupposition).getTitle());
					rcommentIntent.putExtra("time", mDynamicContent
							.getTeacher().get(groupposition).getWdate());
					rcommentIntent.putExtra("id", mDynamicContent
							.getTeacher().get(groupposition).getID());
					rcommentIntent.putExtra("uid", mDynamicContent
							.getTeacher().get(groupposition).getBabyID());
					rcommentIntent.putExtra("author", mDynamicContent
							.getTeacher().get(groupposition).getUname());
					rcommentIntent.putExtra("content", mDynamicContent
							.getTeacher().get(groupposition).getContent());
					rcommentIntent.putExtra("type", mDynamicContent
							.getTeacher().get(groupposition).getN_Type());
					rcommentIntent
							.putExtra("whattodo", "reply_to_comment");
					rcommentIntent.putExtra("commentId", mDynamicContent
							.getTeacher().get(groupposition).getPinglun()
							.get(childposition).getId());
					rcommentIntent.putExtra("commenterName", mDynamicContent
							.getTeacher().get(groupposition).getPinglun()
							.get(childposition).getCommentuname());
					startActivity(rcommentIntent);
					getActivity().overridePendingTransition(
							R.anim.base_slide_right_in,
							R.anim.base_slide_left_out);
					break;
				} else {
					// The extra row at index 3 opens the post to view all its comments, without
					// the author extra.
					Intent intentcc = new Intent(getActivity(),
							BabyIndexItem.class);
					intentcc.putExtra("title", mDynamicContent.getTeacher()
							.get(groupposition).getTitle());
					intentcc.putExtra("time", mDynamicContent
							.getTeacher().get(groupposition).getWdate());
					intentcc.putExtra("id", mDynamicContent.getTeacher()
							.get(groupposition).getID());
					intentcc.putExtra("uid", mDynamicContent.getTeacher()
							.get(groupposition).getBabyID());
					intentcc.putExtra("content", mDynamicContent
							.getTeacher().get(groupposition).getContent());
					intentcc.putExtra("type", mDynamicContent.getTeacher()
							.get(groupposition).getN_Type());
					intentcc.putExtra("whattodo", "to_view_comments");
					startActivity(intentcc);
					getActivity().overridePendingTransition(
							R.anim.base_slide_right_in,
							R.anim.base_slide_left_out);
				}
			default:
				break;
			}
		}

	}

	/**
	 * Maps each post to a group and its first comments to children, reading everything from
	 * mDynamicContent rather than from getGroup or getChild.
	 */
	class MyDynamicAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// No content or no post list yields zero groups instead of an exception.
			return mDynamicContent != null && mDynamicContent.getTeacher() != null ? mDynamicContent
					.getTeacher().size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (mDynamicContent != null && mDynamicContent.getTeacher() != null
					&& mDynamicContent.getTeacher().get(groupPosition).getPinglun() != null) {
				// Posts with fewer than three comments show each one; with three or more, three
				// comments plus an extra row are shown. For 5 comments this returns 4, and index 3
				// becomes the extra row.
				if (mDynamicContent.getTeacher().get(groupPosition).getPinglun()
						.size() < 3)
					return mDynamicContent.getTeacher().get(groupPosition).getPinglun()
							.size();
				else if (mDynamicContent.getTeacher().get(groupPosition).getPinglun()
						.size() >= 3)
					return 4;
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null because rows are built from mDynamicContent by position.
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Each group is expanded as it is drawn, so comments are always visible without a tap.
			pulldynamic.expandGroup(groupPosition);
			ViewHolder holder;
			// Views are found and sized only on first inflation; recycled views reuse them through
			// the ViewHolder tag.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.layout_dynamic_group, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.dynamic_title);
				holder.name = (TextView) convertView
						.findViewById(R.id.dynamic_un);
				holder.content = (TextView) convertView
						.findViewById(R.id.dynamic_content);
				holder.date = (TextView) convertView
						.findViewById(R.id.dynamic_time);
				holder.header = (ImageView) convertView
						.findViewById(R.id.dynamic_portrite);
				holder.replay = (ImageButton) convertView
						.findViewById(R.id.dynamic_reply);
				holder.image = (ImageView) convertView
						.findViewById(R.id.dynamic_content_image);

				LeBaoBeiApp app = (LeBaoBeiApp) getActivity()
						.getApplication();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.header
						.getLayoutParams();
				params.width = app.gethWidth();
				params.height = app.gethWidth();
				holder.header.setLayoutParams(params);

				convertView.setTag(holder);
				RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.image
						.getLayoutParams();
				// The content image is twice the portrait's side length.
				params2.width = app.gethWidth() * 2;
				params2.height = app.gethWidth() * 2;
				holder.image.setLayoutParams(params2);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A recycled view may carry the previous post's title visibility, image or text, so
			// those are reset before the new post is bound.
			holder.title.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.GONE);
			// Listeners are rebuilt every time because a recycled view may have belonged to
			// another group position.
			holder.replay.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.title.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.content.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.date.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.name.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.header.setOnClickListener(new DynamicClickListener(groupPosition));
			holder.image.setOnClickListener(new DynamicClickListener(groupPosition));
			if (TextUtils.isEmpty(mDynamicContent.getTeacher()
					.get(groupPosition).getTitle()))
				holder.title.setVisibility(View.GONE);
			holder.title.setText(mDynamicContent.getTeacher()
					.get(groupPosition).getTitle());
			holder.content.setText("");
			holder.content.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
			setContent(holder.content, holder.image, groupPosition);
			holder.date.setText(Timeutil.parseTime((mDynamicContent.getTeacher()
					.get(groupPosition).getWdate())));
			holder.header.setImageBitmap(null);
			holder.name.setText(mDynamicContent.getTeacher()
					.get(groupPosition).getUname());
			imageLoader.displayImage(mDynamicContent.getTeacher()
					.get(groupPosition).getImageurl(), holder.header, options);
			return convertView;
		}

		/**
		 * Post content is Base64. For the BabyPhoto type it decodes to an image URL that is shown
		 * in the image view; for other types it decodes to HTML that is rendered as text.
		 */
		void setContent(TextView content, ImageView image, int groupPosition) {
			if (mDynamicContent.getTeacher().get(groupPosition).getN_Type()
					.equals("BabyPhoto")) {
				String url;
				image.setVisibility(View.VISIBLE);
				url = new String(Base64.decode(mDynamicContent.getTeacher()
						.get(groupPosition).getContent().getBytes(),
						Base64.DEFAULT));
				imageLoader.displayImage(url, image, options);
			} else {
				content.setText(Html.fromHtml(new String(Base64.decode(
						mDynamicContent.getTeacher().get(groupPosition)
								.getContent().getBytes(), Base64.DEFAULT))
						.trim()));
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			// A new view is inflated every time rather than reusing convertView, because the text
			// below is built with append and would otherwise pile onto a reused view's text.
			View view = View.inflate(getActivity(),
					R.layout.layout_dynamic_child, null);
			CircleImageView hideportritedview = (CircleImageView) view
					.findViewById(R.id.dynamicc_portrite);
			LeBaoBeiApp app = (LeBaoBeiApp) getActivity()
					.getApplication();
			RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) hideportritedview
					.getLayoutParams();
			// Only the width is set, to the portrait side length used elsewhere.
			params2.width = app.gethWidth();
			hideportritedview.setLayoutParams(params2);
			TextView textView = (TextView) view
					.findViewById(R.id.dynamic_replay_content);
			// Indexes 0 to 2 show a comment as the author name in orange followed by a colon and
			// the text; index 3 is the extra row.
			if (childPosition != 3) {
				SpannableString name = new SpannableString(mDynamicContent
						.getTeacher().get(groupPosition).getPinglun()
						.get(childPosition).getCommentuname());
				ForegroundColorSpan ncolor = new ForegroundColorSpan(Color
						.parseColor("#FF9800"));
				name.setSpan(ncolor, 0, name.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				textView.append(name);
				SpannableString comment = new SpannableString(
						":"
								+ mDynamicContent.getTeacher()
										.get(groupPosition).getPinglun()
										.get(childPosition).getContent());
				ForegroundColorSpan ccolor = new ForegroundColorSpan(
						Color.BLACK);
				comment.setSpan(ccolor, 0, comment.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Only the comment's plain text is appended, after passing through
				// StringUtils.replaceHtmlChart.
				textView.append(StringUtils.replaceHtmlChart(comment.toString()));
			} else {
				textView.setText("更多");
			}
			// The child position lets the listener tell a comment row from the extra row.
			textView.setOnClickListener(new DynamicClickListener(groupPosition,childPosition));
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows handle taps through the text view's own listener, not through list
			// selection.
			return false;
		}

		private class ViewHolder {
			ImageView header;
			TextView name;
			TextView date;
			TextView title;
			TextView content;
			ImageButton replay;
			ImageView image;
		}
	}

}
