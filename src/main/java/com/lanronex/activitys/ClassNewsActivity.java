/*
 * Shows a class's news list: cached News rows are read from a per-user local database, pages of
 * ten are fetched by POST from a web service, and the rows are shown in a ListView with
 * pull-to-refresh and a load-more footer. startAccessInternet is the single entry for network
 * loads. Its callbacks change the shared newss list and page counter, then send a REFRESH message
 * to the handler, which updates the placeholder, notifies the adapter and closes the refresh
 * header. onCreate must run init before attaching the footer or fetching, because init creates
 * newss and wires the views. Scroll callbacks trigger LOADMORE when scrolling stops at the bottom.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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

/**
 * The activity is its own item-click and scroll listener, so the list's tap and paging behaviour
 * lives in the methods below.
 */
public class ClassNewsActivity extends Activity implements AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	private PtrClassicFrameLayout ptrFrame;
	private static final String TAG = "ClassNews";
	private ProgressBar bar;
	private TextView tx;
	private ListView newslist;
	/**
	 * The single list shared by the adapter, the handler and the network callbacks; first load and
	 * a changed refresh replace it, and load-more appends to it.
	 */
	private ArrayList<News> newss;
	private LinearLayout pl;
	private classAdapter adapter;
	private static final int FIRST_LOAD=0;
	private static final int LOADDOWN=1;
	private static final int LOADMORE=2;
	private TextView footerTextView;
	/**
	 * Set by onScroll whenever the last adapter row, footer included, is visible; read when
	 * scrolling stops.
	 */
	boolean isBottom;
	// True while a LOADMORE request is in flight; no other is started until it ends.
	private boolean loadingMore;
	/**
	 * Page index for LOADMORE; raised before the request and lowered again when the request fails
	 * or returns no rows.
	 */
	private int page=1;
	private LeBaoBeiApp application;
	private DbUtils db;
	/**
	 * Serves both as a load mode and as the handler's message code.
	 */
	private static final int REFRESH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_classnews);

		application = (LeBaoBeiApp) getApplication();
		// The database file sits in a folder named after the user's uid, so each user keeps a
		// separate cache.
		db = DbUtils.create(this.getApplicationContext(), getFilesDir()
				+ "/" + application.getUid(), "lbb");
		try {
			db.createTableIfNotExist(News.class);
		} catch (DbException e) {
			e.printStackTrace();
		}

		init();
		LinearLayout layout = setfooterView();
		newslist.addFooterView(layout);
		// The network is hit at startup only when the cache was empty; otherwise cached rows stay
		// until the user pulls to refresh.
		if (newss.size()==0) {
			startAccessInternet(FIRST_LOAD);
		}

	}


	@Override
	protected void onResume() {
		// The adapter is built once and reattached on every resume.
		if (adapter==null) {
			adapter=new classAdapter();
		}
		newslist.setAdapter(adapter);
		super.onResume();
	}
	private void init() {
		pl = (LinearLayout) findViewById(R.id.classnews_pl);
		bar = (ProgressBar) findViewById(R.id.classnews_pb);
		tx = (TextView) findViewById(R.id.classnews_tx);
		newslist = (ListView) findViewById(R.id.classnewslistview);
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.classnews_ptrlayout);
		setptr();
		newslist.setOnScrollListener(this);
		try {
			// findAll may throw, leaving newss null, or may return null; the check below turns
			// both cases into an empty list.
			newss= (ArrayList<News>) db.findAll(News.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (newss == null || newss.size()==0) {
			newss = new ArrayList<News>();
		}else {
			// Cached rows exist, so the loading panel is hidden at once.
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
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setResistance(1.7f);
		// The user must pull 1.2 times the header height before a refresh starts.
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(100);
		ptrFrame.setDurationToCloseHeader(500);
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);


	}
	private void startAccessInternet(final int what) {
		RequestParams params=new RequestParams();
		params.addBodyParameter("classid", application.getClassid());
		// REFRESH and LOADDOWN are both 1, so either value asks for page 1 here and takes the
		// refresh branch on success; the page count restarts only when that branch replaces the list.
		if (what==FIRST_LOAD) {
			page=1;
		}
		// loadingMore is set before the request is sent, so a second idle scroll at the bottom
		// cannot start an overlapping load.
		if (what==LOADMORE) {
			loadingMore=true;
			page++;
		}
		params.addBodyParameter("num", "10");
		// After two load-mores page is 3 and is sent as 3; a REFRESH sends 1 without touching
		// page.
		params.addBodyParameter("page", (what==REFRESH ? 1 : page)+"");
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://service.example/LBBService.asmx/GetNoticeByUid",params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonData=responseInfo.result;
				// A response with no '{' before a later '}' is routed to onFailure with a null
				// error; plain text without braces gives -1 >= -1.
				if (jsonData.indexOf("{")>=jsonData.lastIndexOf("}")) {
					onFailure(null, jsonData);
					return;
				}
				if (what==LOADMORE) {
					loadingMore=false;
				}
				// For {"d":[...]} the outer braces are cut off, leaving "d":[...], and the text
				// from the first '[' onward, [...], is parsed as the News array.
				String json=jsonData.substring(jsonData.indexOf("{")+1, jsonData.lastIndexOf("}"));
				if (json.indexOf("[")!=-1) {
					String jsons=json.substring(json.indexOf("["));
					// An array text of nine characters or fewer, such as [], is treated as
					// carrying no rows.
					if (jsons.length()>9) {
						Gson gson=new Gson();
						Type type = new TypeToken<ArrayList<News>>(){}.getType();  
						ArrayList<News> temp = gson.fromJson(jsons, type);
						if (what==FIRST_LOAD) {
							newss.clear();
							newss.addAll(temp);
							try {
								db.saveAll(newss);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
						if (what==REFRESH) {
							// A refresh replaces the list only when it is empty or the newest id
							// differs from the current first row; otherwise the list and page stay
							// as they are.
							if (newss.isEmpty() || !temp.get(0).getId().equals(newss.get(0).getId())) {
								newss.clear();
								newss.addAll(temp);
								page=1;
								try {
									// The cache is rewritten as a whole; only first-load and
									// refresh results are saved, never load-more pages.
									db.deleteAll(News.class);
									db.saveAll(newss);
								} catch (DbException e) {
									e.printStackTrace();
								}
							}
						}
						if (what==LOADMORE) {
							newss.addAll(temp);
						}
					}else if (what==LOADMORE) {
						footerTextView.setText("没有更多了");
						// Rolling page back makes the next bottom scroll ask for the same page
						// again.
						page--;
					}
				}else if (what==LOADMORE) {
					footerTextView.setText("没有更多了");
				}
				// Every success path ends here, so all view updates go through the handler in one
				// place.
				handler.sendEmptyMessage(REFRESH);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On a failed LOADMORE the page increment is undone and the flag cleared, so
				// scrolling can retry.
				if (what==LOADMORE) {
					footerTextView.setText("无法加载，请检查网络");
					loadingMore=false;
					page--;
				}
				handler.sendEmptyMessage(REFRESH);
				print("访问网络失败");
			}
		});
	}
	private void print(String string) {
		Log.i(TAG, string);

	}
	public void back(View view) {
		stopActivity();
	}
	private void stopActivity() {
		finish();
		overridePendingTransition(R.anim.base_slide_left_in,R.anim.base_slide_right_out);

	}
	/**
	 * Created without a looper argument, so it runs on the thread that builds the activity, the
	 * main thread.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// With rows the loading panel is hidden; with none only the spinner is hidden and
				// the text shows an empty notice.
				if(newss.size()>0){
					pl.setVisibility(View.GONE);
				}else{
					bar.setVisibility(View.GONE);
					tx.setText("暂无新闻");
				}
				adapter.notifyDataSetChanged();
				ptrFrame.refreshComplete();
				break;

			default:
				break;
			}

		}

	};
	/**
	 * The content is passed as stored, still Base64-encoded; where is 0 for this screen.
	 */
	private void startActivity(int position) {
		Intent intent=new Intent(ClassNewsActivity.this,ClassNewsItemActivity.class);
		intent.putExtra("id", newss.get(position).getId());
		intent.putExtra("title", newss.get(position).getStitle());
		intent.putExtra("content", newss.get(position).getScontent());
		intent.putExtra("where", 0);
		startActivity(intent);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer sits at index newss.size(), so taps on it are ignored.
		if (position<=newss.size()-1) {
			startActivity(position);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide-out animation, then the key is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopActivity();
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The footer stays hidden until the first load-more; its text is later reused for no-more and
	 * network-error messages.
	 */
	private LinearLayout setfooterView() {
		LinearLayout layout = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		footerTextView = new TextView(this);
		// 首次初始化footerView 需将其隐藏
		footerTextView.setText("加载中。。。");
		footerTextView.setVisibility(View.GONE);
		// 设置padding
		footerTextView.setPadding(10, 10, 10, 10);
		// 字体
		footerTextView.setTextSize(16);
		layout.addView(footerTextView);
		return layout;
	}
	@Override
	protected void onDestroy() {


		super.onDestroy();
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==SCROLL_STATE_IDLE){
			if(isBottom){
				// Paging only starts when the rows fill the list, so a short list does not trigger
				// load-more merely because its end is visible.
				if(isFullScreen()&&!loadingMore){
					footerTextView.setVisibility(View.VISIBLE);
					startAccessInternet(LOADMORE);
				}
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		isBottom=(firstVisibleItem + visibleItemCount == totalItemCount);
	}
	/**
	 * Sums the heights of the attached children; three 200px rows in an 800px list give 600 < 800,
	 * so false.
	 */
	private boolean isFullScreen() {
		int h=0;
		for (int i = 0; i< newslist.getChildCount(); i++) {
			h=h+newslist.getChildAt(i).getHeight();
		}
		return h>=newslist.getHeight();
	}

	class classAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return newss.size();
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
			ViewHolder holder = null;
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=View.inflate(getApplicationContext(), R.layout.layout_dynamic_classnews_listitem, null);
				holder.title= (TextView) convertView.findViewById(R.id.news_title);
				holder.teachername= (TextView) convertView.findViewById(R.id.news_teachername);
				holder.content= (TextView) convertView.findViewById(R.id.news_content);
				holder.lasttiem= (TextView) convertView.findViewById(R.id.news_lasttiem);
				convertView.setTag(holder);
			}else{
				holder= (ViewHolder) convertView.getTag();
			}
			holder.title.setText(newss.get(position).getStitle());
			// The stored content is Base64-decoded, turned into a String with the default charset,
			// parsed as HTML and reduced to plain text.
			holder.content.setText(Html.fromHtml(new String(Base64.decode(newss.get(position).getScontent(), Base64.DEFAULT))).toString());
			holder.teachername.setText("作者：" + newss.get(position).getSendname());
			if (newss.get(position).getAddtime() != null) {
				holder.lasttiem.setText("发布时间：" + Timeutil.parseTime(newss.get(position).getAddtime()));
			}
			return convertView;
		}
		/**
		 * Holds the row's views in the convertView tag so recycled rows skip findViewById.
		 */
		class ViewHolder{
			TextView title;
			TextView teachername;
			TextView content;
			TextView lasttiem;
		}

	}
}
