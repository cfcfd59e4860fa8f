/*
 * Shows a paged list of notices for the signed-in user, cached in a per-user local database and
 * refreshed from a web service. At creation the cached News rows fill newss, and if there are
 * none, onCreateView starts a first load. startAccessInternet posts a page request and merges the
 * reply into newss and the database according to its mode. Both the success and the failure
 * callback then post a REFRESH message, whose handler updates the placeholder panel, redraws the
 * adapter and ends the pull-to-refresh animation. Pulling down refreshes page 1, and stopping at
 * the bottom of a list that fills the screen loads the next page, one request at a time.
 */
package com.lanronex.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.NewsDeatailActivity;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.News;
import com.lanronex.utils.Timeutil;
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private LinearLayout pl;
	private ProgressBar bar;
	private TextView tx;
	private ListView newslist;
	private ArrayList<News> newss;
	private PtrClassicFrameLayout ptrFrame;
	private LeBaoBeiApp application;
	private static final String TAG = "ClassNews";
	/**
	 * Page number of the most recent request: FIRST_LOAD and a list-replacing refresh reset it to
	 * 1, load-more advances it, and a failed load-more moves it back.
	 */
	private int page = 1;
	private TextView footerTextView;
	/**
	 * Set on every scroll callback; true while the last adapter row, the footer included, is on
	 * screen.
	 */
	boolean isBottom;
	/** True while a LOADMORE request is in flight; no other is started until it ends. */
	private boolean loadingMore;
	private DbUtils db;
	/**
	 * Mode codes for startAccessInternet. REFRESH and LOADDOWN share the value 1, so a
	 * pull-to-refresh is handled by the LOADDOWN branch, and the same value is the what code of
	 * the handler's message.
	 */
	private static final int FIRST_LOAD = 0;
	private static final int LOADDOWN = 1;
	private static final int LOADMORE = 2;
	private static final int REFRESH=1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LeBaoBeiApp app = (LeBaoBeiApp) getActivity().getApplication();
		// The database lives in a folder named after the user's uid under the app's files
		// directory, so each account keeps its own cached list in a database named "lbb".
		db = DbUtils.create(getActivity().getApplicationContext(),
				getActivity().getFilesDir() + "/" + app.getUid(), "lbb");
		try {
			db.createTableIfNotExist(News.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_dynamic_classnews, container,
				false);
		init(v);
		// The footer is added here, before onResume attaches the adapter; older ListView versions
		// only accept footers before setAdapter.
		LinearLayout layout = setfooterView();
		newslist.addFooterView(layout);
		if (newss.size() == 0) {
			startAccessInternet(FIRST_LOAD);
		}
		return v;
	}

	@Override
	public void onResume() {
		// The adapter is created once and then reattached on every resume, so it keeps showing the
		// same shared newss list.
		if (adapter == null) {
			adapter = new classAdapter();
		}
		newslist.setAdapter(adapter);
		super.onResume();
	}

	private void init(View v) {
		application = (LeBaoBeiApp) getActivity().getApplication();
		pl = (LinearLayout) v.findViewById(R.id.classnews_pl);
		bar = (ProgressBar) v.findViewById(R.id.classnews_pb);
		tx = (TextView) v.findViewById(R.id.classnews_tx);
		newslist = (ListView) v.findViewById(R.id.classnewslistview);
		ptrFrame = (PtrClassicFrameLayout) v
				.findViewById(R.id.classnews_ptrlayout);
		setptr();
		newslist.setOnScrollListener(this);
		try {
			// Cached rows from a previous session are shown at once; a non-empty cache hides the
			// loading panel, and no network load starts in onCreateView.
			newss = (ArrayList<News>) db.findAll(News.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (newss.size() == 0) {
			newss = new ArrayList<News>();
		} else {
			pl.setVisibility(View.GONE);
		}
		newslist.setOnItemClickListener(this);
	}

	private void setptr() {
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				startAccessInternet(REFRESH);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// The library's default check allows a pull only when the list is scrolled to its
				// top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
	}

	private void startAccessInternet(final int mode) {
		RequestParams params = new RequestParams();

		// FIRST_LOAD restarts at page 1. REFRESH asks for page 1 and restarts the count only when its
		// reply replaces the list. LOADMORE advances the page before the request is sent and puts it
		// back when the request fails.
		if (mode == FIRST_LOAD) {
			page = 1;
		}
		if (mode == LOADMORE) {
			loadingMore = true;
			page++;
		}
		params.addBodyParameter("num", "10");
		// REFRESH always asks for page 1 but leaves page unchanged; for example, after two
		// load-mores page is 3, and it only falls back to 1 if the refreshed first item differs
		// from the cached one.
		params.addBodyParameter("page", (mode == REFRESH ? 1 : page) + "");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/GetNoticeByUid", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// take the part between the outer braces, then the JSON array inside it
						String s = responseInfo.result;
						// A reply with no braces gives -1 for both indexes, so it is treated as a
						// failure; for example, "{\"d\":[...]}" keeps "\"d\":[...]" inside the
						// braces, and the text from the first "[" becomes the JSON array.
						if (s.indexOf("{") >= s.lastIndexOf("}")) {
							onFailure(null, s);
							return;
						}
						if (mode == LOADMORE) {
							// Cleared only after the reply has passed the brace check; a malformed
							// reply clears the flag through onFailure instead.
							loadingMore = false;
						}
						s = s.substring(s.indexOf("{") + 1, s.lastIndexOf("}"));
						if (s.indexOf("[") != -1) {
							String json = s.substring(s.indexOf("["));
							// Arrays of nine characters or fewer are skipped without parsing,
							// though REFRESH is still posted below.
							if (json.length() > 9) {
								Gson gson = new Gson();
								Type type = new TypeToken<ArrayList<News>>() {
								}.getType();
								ArrayList<News> list = gson.fromJson(json, type);
								// 第一次加载，存入数据库
								if (mode == FIRST_LOAD) {
									newss.clear();
									newss.addAll(list);

									try {
										db.saveAll(newss);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
								// 下拉如果更新了，删除数据库重新写入（第一条一样则不作改动）
								if (mode == LOADDOWN) {
									// The emptiness test comes first, so newss.get(0) is only read
									// when the cache has items; only the first item's id is
									// compared.
									if (newss.isEmpty() || !list.get(0).getId()
											.equals(newss.get(0).getId())) {
										newss.clear();
										newss.addAll(list);
										page = 1;
										try {
											db.deleteAll(News.class);
											db.saveAll(newss);
										} catch (DbException e) {
											e.printStackTrace();
										}
									}
								}
								// 上拉加载更多
								if (mode == LOADMORE) {
									newss.addAll(list);
								}
							}
						} else {

							if (mode == LOADMORE) {
								// A reply without a JSON array during load-more is taken as the
								// end of the data, and the footer shows "no more".
								footerTextView.setText("没有更多了");
							}
						}
						handler.sendEmptyMessage(REFRESH);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mode == LOADMORE) {
							footerTextView.setText("无法加载，请检查网络");
							loadingMore = false;
							// Undoes the increment made before sending, so the next load-more asks
							// for the same page again.
							page--;
						}
						handler.sendEmptyMessage(REFRESH);
						print("访问网络失败");
					}
				});
	}

	private void print(String s) {
		Log.i(TAG, s);
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH:
				// With items, the whole placeholder panel is hidden; with none, only the spinner
				// is hidden and the panel shows "no news yet".
				if (newss.size() > 0) {
					pl.setVisibility(View.GONE);
				} else {
					bar.setVisibility(View.GONE);
					tx.setText("暂无新闻");
				}
				adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh header animation whichever mode started the request.
				ptrFrame.refreshComplete();
				break;
			}
		};
	};
	private classAdapter adapter;

	class classAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return newss.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null and 0 because clicks read newss by position directly instead of through
			// the adapter.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity()
						.getApplicationContext(),
						R.layout.layout_dynamic_classnews_listitem, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.news_title);
				holder.teachername = (TextView) convertView
						.findViewById(R.id.news_teachername);
				holder.content = (TextView) convertView
						.findViewById(R.id.news_content);
				holder.lasttiem = (TextView) convertView
						.findViewById(R.id.news_lasttiem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(newss.get(position).getStitle());
			String s = "";
			// Content is stored as Base64 HTML: it is decoded to bytes, turned into a String with
			// the default charset, and rendered as HTML; appending the result to a String keeps
			// only the plain text.
			s += Html.fromHtml(new String(Base64.decode(newss.get(position)
					.getScontent(), Base64.DEFAULT)));
			holder.content.setText(s);
			holder.teachername.setText("作者：" + newss.get(position).getSendname());
			// The time line is set only when the item has a time; Timeutil formats it.
			if (newss.get(position).getAddtime() != null) {
				holder.lasttiem
						.setText("发布时间："
								+ Timeutil.parseTime(newss.get(position)
										.getAddtime()));
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView teachername;
			TextView content;
			TextView lasttiem;
		}
	}

	private void startActivity(int position) {
		Intent intent = new Intent(getActivity(), NewsDeatailActivity.class);
		// Passes the raw Base64 content, not the decoded text, along with id, title and a "where"
		// value of 0.
		intent.putExtra("id", newss.get(position).getId());
		intent.putExtra("title", newss.get(position).getStitle());
		intent.putExtra("content", newss.get(position).getScontent());
		intent.putExtra("where", 0);
		startActivity(intent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer sits at position newss.size(), so with 10 items a tap on position 10 opens
		// nothing.
		if (position <= newss.size() - 1) {
			startActivity(position);
		}
	}

	private LinearLayout setfooterView() {
		LinearLayout layout = new LinearLayout(getActivity());
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);

		footerTextView = new TextView(getActivity());
		footerTextView.setText("加载中。。。");
		// Hidden until the first load-more; afterwards its text changes to the end-of-list or
		// network-error message.
		footerTextView.setVisibility(View.GONE);
		footerTextView.setPadding(10, 10, 10, 10);
		footerTextView.setTextSize(16);
		layout.addView(footerTextView);

		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A load-more starts only when scrolling has stopped, the footer row is visible, the rows
		// fill the list, and no load-more is already running.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isBottom
				&& isFullScreen() && !loadingMore) {
			footerTextView.setVisibility(View.VISIBLE);
			startAccessInternet(LOADMORE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// For example, first 5 plus 6 visible equals 11 total, which puts the footer row on
		// screen.
		isBottom = ((firstVisibleItem + visibleItemCount) == totalItemCount);

	}

	/**
	 * Sums the heights of the rows currently attached; for example, three 100px rows in an 800px
	 * list total 300px, so a short list never triggers load-more.
	 */
	private boolean isFullScreen() {
		int allItemHeight = 0;
		for (int i = 0; i < newslist.getChildCount(); i++) {
			allItemHeight += newslist.getChildAt(i).getHeight();
		}
		if (allItemHeight < newslist.getHeight()) {
			return false;
		}
		return true;
	}
}
