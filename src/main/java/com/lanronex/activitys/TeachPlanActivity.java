/*
 * Shows a class's teaching plans in a pull-to-refresh list, backed by a per-user local database so
 * cached entries appear before any network call. onCreate opens the database, loads the cache in
 * init and adds the footer, and onResume binds the adapter and fetches page 1 only when the cache
 * was empty. startload posts one of three modes (first load, refresh, load more), merges the JSON
 * result into the shared plans list and the database, then sends DOWN to handler, which updates
 * the placeholder, the adapter and the refresh header on the main thread. Load more is driven by
 * the scroll callbacks, which set isBottom and check that the rows fill the list.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Plan;
import com.lanronex.utils.ImageDownUtil;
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

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TeachPlanActivity extends Activity implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener {

	private PtrClassicFrameLayout ptrFrame;
	private ListView teachPlanListView;
	private ArrayList<Plan> plans;
	/**
	 * Request modes passed to startload; FIRST_LOAD and REFRESH both ask for page 1 but differ in
	 * how the result is merged.
	 */
	private static final int FIRST_LOAD = 0;
	private static final int REFRESH = 1;
	private static final int LOADMORE = 2;
	/**
	 * The only message what-code handler reacts to, sent after every request ends, whether it
	 * succeeded or failed.
	 */
	private static final int DOWN = 0;
	/**
	 * Last page merged by load more; raised before each LOADMORE request, lowered again if it
	 * fails, and reset to 1 when a refresh replaces the list.
	 */
	private int page = 1;
	private MyAdapter adapter;
	private static final String TAG = "TeachPlan";
	private DbUtils db;
	private LinearLayout pl;
	private ProgressBar bar;
	private TextView tx;
	private LeBaoBeiApp app;
	private TextView footerTextView;
	// true while a LOADMORE request is in flight; no other is started until it ends
	private boolean loadingMore;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_teachplan);
		app = (LeBaoBeiApp) getApplication();
		// Database name "lbb" in a directory named after the user id, so each user keeps a
		// separate cache.
		db = DbUtils.create(getApplicationContext(), getFilesDir()+"/"+app.getUid(), "lbb");
		try {
			db.createTableIfNotExist(Plan.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		init();
		LinearLayout layout = setfooterView();
		// The footer is added here, before onResume first calls setAdapter, which older ListView
		// versions require for footers to appear.
		teachPlanListView.addFooterView(layout);
	}
	@Override
	protected void onResume() {
		// Only an empty list triggers a network load; a non-empty cache from init is shown as is
		// until the user refreshes.
		if(plans.size() == 0){
			startload(FIRST_LOAD);
		}
		if(adapter == null){
			adapter = new MyAdapter();
		}
		teachPlanListView.setAdapter(adapter);
		super.onResume();
	}
	private void init() {
		ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.teachplan_ptrlayout);
		teachPlanListView = (ListView) findViewById(R.id.teachplanlistview);
		pl = (LinearLayout) findViewById(R.id.teachplan_pl);
		bar = (ProgressBar) findViewById(R.id.teachplan_pb);
		tx = (TextView) findViewById(R.id.teachplan_tx);
		setptr();
		try{
			plans = (ArrayList<Plan>) db.findAll(Plan.class);
		}catch(DbException e){
			e.printStackTrace();
		}
		if(plans.size() == 0){
			plans = new ArrayList<Plan>();
		}else{
			// Cached rows exist, so the loading placeholder is hidden at once instead of waiting
			// for a request.
			pl.setVisibility(View.GONE);
		}
		teachPlanListView.setOnItemClickListener(this);
		teachPlanListView.setOnScrollListener(this);
	}

	
	/**
	 * Sets up the pull-down header: pulling starts a REFRESH load, the header stays shown until
	 * handler calls refreshComplete, and with setPullToRefresh(false) the refresh starts on
	 * release, not during the pull.
	 */
	private void setptr() {
		ptrFrame.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {	
				startload(REFRESH);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
		ptrFrame.setLastUpdateTimeRelateObject(this);
		ptrFrame.setResistance(1.7f);
		ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrame.setDurationToClose(100);
		ptrFrame.setDurationToCloseHeader(500);
		ptrFrame.setPullToRefresh(false);
		ptrFrame.setKeepHeaderWhenRefresh(true);
	}
	/**
	 * Runs on the main thread, so the view and adapter updates after a request are done here and
	 * not in the network callback.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN:
				if(plans.size()>0){
					pl.setVisibility(View.GONE);
				}else{
					// No rows after a request: the placeholder stays but swaps its spinner for the
					// empty-content text.
					bar.setVisibility(View.GONE);
					tx.setText("暂无内容");
				}
				adapter.notifyDataSetChanged();
				ptrFrame.refreshComplete();
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Posts classid, a page size of 10 and the page number; the callback in mode uses it to decide
	 * how to merge the returned list.
	 */
	private void startload(final int mode) {
		String planUrl = "http://service-a.example/LBBService.asmx/GetJiaoxueByClassid";
		RequestParams params = new RequestParams();
		params.addBodyParameter("classid", app.getClassid());
		params.addBodyParameter("num", "10");
		if(mode == FIRST_LOAD||mode == REFRESH){
			params.addBodyParameter("page", "1");
		}
		if(mode == LOADMORE){
			loadingMore = true;
			page++;
			params.addBodyParameter("page", page+"");
		}
	    HttpUtils httpUtils = new HttpUtils();
	    httpUtils.send(HttpRequest.HttpMethod.POST, planUrl, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if(mode == LOADMORE){
					loadingMore = false;
				}
				// A body without '[' holds no array; for load more this is read as the end of the
				// data.
				if(result.indexOf("[")!=-1){
					// Keeps the text from the first '[' through the last ']' inclusive, so any
					// wrapper around the JSON array is dropped before Gson parses it.
					result = result.substring(result.indexOf("["), result.lastIndexOf("]")+1);
					Gson gson = new Gson();
		        	Type lt = new TypeToken<List<Plan>>(){}.getType();
		        	ArrayList<Plan> list = gson.fromJson(result, lt);
		        	// First load replaces the list and writes it to the database without deleting
		        	// old rows first.
		        	if(mode == FIRST_LOAD){
		        		plans.clear();
		        		plans.addAll(list);
		        		try {
							db.saveAll(plans);
						} catch (DbException e) {
							e.printStackTrace();
						}
		        	}
		        	if(mode == REFRESH && !list.isEmpty()){
		        		// replace the cached list only when the newest entry changed
		        		if(plans.isEmpty() || !list.get(0).getId().equals(plans.get(0).getId())){
		        			plans.clear();
		        			plans.addAll(list);
		        			page = 1;
		        			try {
								db.deleteAll(Plan.class);
			        			db.saveAll(plans);
							} catch (DbException e) {
								e.printStackTrace();
							}
		        		}
		        	}
		        	// Load-more rows are appended in memory only; they are not saved to the
		        	// database.
		        	if(mode == LOADMORE){
		        		plans.addAll(list);
		        	}
				}else {
					if(mode == LOADMORE){
						footerTextView.setText("没有更多了");
					}
				}
				handler.sendEmptyMessage(DOWN);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(mode == LOADMORE){
					footerTextView.setText("无法加载，请检查网络");
					loadingMore = false;
					// Undoes the increment in startload, so the next attempt asks for the same
					// page again.
					page--;
				}
				handler.sendEmptyMessage(DOWN);
			}
	    	
	    });
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions past the last plan belong to the footer row, which is not a plan and opens
		// nothing.
		if(position <= plans.size()-1){
			Intent intent = new Intent(getApplicationContext(), ClassNewsItemActivity.class);
			intent.putExtra("id", plans.get(position).getId());
			intent.putExtra("title", plans.get(position).getTitle());
			// The content is sent Base64 encoded from the platform's default charset bytes instead
			// of as plain text.
			intent.putExtra("content", Base64.encodeToString(plans.get(position).getContent().getBytes(), Base64.DEFAULT));
			intent.putExtra("where", 1);
			startActivity(intent);
			overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	public void back(View v) {
		stopActivity();
	}
	private void stopActivity() {
		finish();
		overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return plans.size();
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
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(getApplicationContext(), R.layout.layout_dynamic_teachplan_listitem, null);
				holder.title = (TextView) convertView.findViewById(R.id.plan_title);
				holder.content = (TextView) convertView.findViewById(R.id.plan_content);
				holder.teachname = (TextView) convertView.findViewById(R.id.plan_author_name);
				holder.lasttime = (TextView) convertView.findViewById(R.id.plan_addtime);
				holder.header = (ImageView) convertView.findViewById(R.id.plan_author_header);
				// New rows size the avatar as a square whose side is the width WelcomeActivity
				// stored on the app; recycled rows keep the size already set.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.header.getLayoutParams();
				params.width = app.gethWidth();
				params.height = app.gethWidth();
				holder.header.setLayoutParams(params);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText(plans.get(position).getTitle());
			holder.teachname.setText(plans.get(position).getTeaname());
			holder.content.setText(plans.get(position).getContent());
			// Keeps lasttime only up to its last space, so "a b c" shows "a b"; a value with no
			// space makes lastIndexOf return -1 and substring throw.
			holder.lasttime.setText("发布时间："+plans.get(position).getLasttime().substring(0, plans.get(position).getLasttime().lastIndexOf(" ")));
			setHeader(holder.header,position);
			return convertView;
		}
		/**
		 * Looks up the author by matching teacher uid to the plan's teaid, builds a local file
		 * name from the teacher id and the extension of the image URL, and shows the bitmap
		 * ImageDownUtil.findFile returns for that path and URL.
		 */
		private void setHeader(ImageView header,int position){
			String teachid = plans.get(position).getTeaid();
			File path = new File("mnt/sdcard/lebaobei/img/portrait");
			if(!path.exists()){
				path.mkdirs();
			}
			for(int i = 0;i<app.getTeachers().size();i++){
				if(app.getTeachers().get(i).getUid().equals(plans.get(position).getTeaid())){
					String imgUrl = app.getTeachers().get(i).getImageurl().trim();
					String fileName = "";
					// One fixed placeholder URL maps to a shared no.jpg, so teachers without a
					// photo share one file instead of one copy each.
					if(imgUrl.equals("http://oa.school.example/Images/no.gif")){
						fileName="no.jpg";
					}else{
						fileName = teachid+imgUrl.substring(imgUrl.lastIndexOf("."));
					}
					File hfile = new File(path,fileName);
					ImageDownUtil util = new ImageDownUtil();
			        Bitmap bitmap = util.findFile(getApplicationContext(),hfile.getAbsolutePath(), header,imgUrl);
			        header.setImageBitmap(bitmap);
				}
			}
		}
		private class ViewHolder{
			TextView title;
			ImageView header;
			TextView teachname;
			TextView content;
			TextView lasttime;
		}
		
	}
	/**
	 * Builds the footer row holding footerTextView; the text stays hidden until the first load
	 * more and then shows that request's status.
	 */
	private LinearLayout setfooterView(){
		LinearLayout layout = new LinearLayout(this);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(params);
		layout.setGravity(Gravity.CENTER);
		footerTextView = new TextView(this);
		footerTextView.setText("加载中。。。");
		footerTextView.setVisibility(View.GONE);
		footerTextView.setPadding(dp2px(10), dp2px(10), dp2px(10), dp2px(10));
		footerTextView.setTextSize(16);
		layout.addView(footerTextView);
		return layout;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Converts dp to pixels for this screen's density; at density 2.0, 10 dp gives 20 px.
	 */
	private int dp2px(int dp){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	/**
	 * Set by onScroll and read by onScrollStateChanged, which fire separately.
	 */
	boolean isBottom;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load more starts only once scrolling stops with the last row (the footer) in view, the
		// rows filling the list, and no earlier load more still running.
		if(scrollState == SCROLL_STATE_IDLE && isBottom && isFullScreen() && !loadingMore){
			footerTextView.setVisibility(View.VISIBLE);
			startload(LOADMORE);
		}
	}
	/**
	 * Adds up the heights of the rows now on screen; for example three 200 px rows in a 700 px
	 * list give 600, which returns false, so a short list never pages.
	 */
	private boolean isFullScreen() {
		int allItemHeight = 0;
		for(int i = 0;i<teachPlanListView.getChildCount();i++){
			allItemHeight+=teachPlanListView.getChildAt(i).getHeight();
		}
		return allItemHeight >= teachPlanListView.getHeight();
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount counts the footer as well, so this is true only when the footer row is
		// visible.
		isBottom = (firstVisibleItem+visibleItemCount == totalItemCount);
	}

	
}
