/*
 * Shows the current class's photo albums in a swipe-to-delete list that is backed by a per-user
 * local database cache and refreshed from a web service in pages of ten. startAccessInternet runs
 * in one of three modes, changes the shared photos list inside its HTTP callbacks, and then posts
 * REFRESH to the handler, which updates the empty-state panel and the adapter and ends
 * pull-to-refresh. The drag angle measured in dispatchTouchEvent decides whether pull-to-refresh
 * may start, and stopping at the bottom of a full list fetches the next page. Creating an album
 * through the dialog reloads the first page, while deleting removes the album locally and on the
 * server.
 */
package com.lanronex.activitys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Photo;
import com.lanronex.utils.Timeutil;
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

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ClassPhotos extends BaseActivity
		implements AdapterView.OnItemClickListener,SwipeMenuListView.OnMenuItemClickListener,AbsListView.OnScrollListener {
	
	
	
	private static final String InsertPhotoAlbum="http://lms.example/LBBService.asmx/InsertPhotoAlbum";
	
	private AlertDialog dialog;
	private DbUtils db;
	private LeBaoBeiApp app;
	private LinearLayout pl;
	private ProgressBar bar;
	private TextView tx;
	private SwipeMenuListView listView;
	private ArrayList<Photo> photos;
	private PtrClassicFrameLayout ptrFrame;
	private MyAdapter adapter;
	private static final int FIRST_LOAD=0; //第一次进入加载
	private static final int LOADDOWN=1; //从上向下加载
	private static final int LOADMORE=2; //翻页加载
	/**
	 * Last page number requested: reset to 1 on every full reload, pre-incremented by LOADMORE and
	 * rolled back when that request fails.
	 */
	private int page=1;
	private static final String TAG = "ClassPhotos";
	protected static final int INSERTALBUMSUCCESS = 3;
	protected static final int INSERTALBUMFAIL = 4;
	private LinearLayout pblayout;
	private ProgressBar pbar;
	private TextView ptv;
	private static final int REFRESH = 1;
	protected static final int DELETESUCCESS = 5;
	/**
	 * All UI work triggered by network callbacks is routed through here; REFRESH always ends the
	 * pull-to-refresh animation, whichever load mode ran.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				// With data, the whole loading panel is hidden; without data, only the spinner is
				// hidden and the panel stays to show the empty-album text.
				if(photos.size()>0){
					pl.setVisibility(View.GONE);
				}else{
					bar.setVisibility(View.GONE);
					tx.setText("暂无相册");
				}
				adapter.notifyDataSetChanged();
				ptrFrame.refreshComplete();
				break;
			case INSERTALBUMSUCCESS:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "相册创建成功", Toast.LENGTH_SHORT).show();
				break;
			case INSERTALBUMFAIL:
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), "相册创建失败,请检查网络", Toast.LENGTH_SHORT).show();
				break;
			case DELETESUCCESS:
				Toast.makeText(getApplicationContext(), "删除相册成功", Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		};
	};

	/**
	 * Written by dispatchTouchEvent from the drag angle and read by checkCanDoRefresh, so
	 * pull-to-refresh starts only on mostly vertical drags.
	 */
	private boolean canDoRefreash;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_classphoto);
		
		app=(LeBaoBeiApp) getApplication();
		// The database sits in a folder named after the user id, so each user keeps a separate
		// cache; it must exist before initView reads from it.
		db=DbUtils.create(getApplicationContext(),getFilesDir()+"/"+app.getUid(),"lbb");
		
		try {
			db.createTableIfNotExist(Photo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		initView();
		titleView.setText("班级相册");
		doneBt.setText("创建");
		listView.setMenuCreator(createSwipeMenu());
		listView.setOnMenuItemClickListener(this);
		// The footer row becomes an extra list position after the last photo, which is why
		// onItemClick checks the position against the list size.
		LinearLayout layout = setfooterView();
		listView.addFooterView(layout);		
		// Goes to the network only when the cache is empty; otherwise the cached albums stay on
		// screen until the user pulls down.
		if(photos.size()==0){
			startAccessInternet(FIRST_LOAD);
		}
	}
	
	@Override
	protected void onResume() {
		// The adapter is created once and then reattached on each resume, always over the same
		// photos list.
		if(adapter==null){
			adapter=new MyAdapter();
			
			
		}
		listView.setAdapter(adapter);
		super.onResume();
	}
	
	@Override
	protected void initView() {//初始化控件
		pl=(LinearLayout) findViewById(R.id.classphoto_pl);
		bar=(ProgressBar) findViewById(R.id.classphoto_pb);
		tx=(TextView) findViewById(R.id.classphoto_tx);
		ptrFrame=(PtrClassicFrameLayout) findViewById(R.id.classphoto_ptrlayout);
		
		listView=(SwipeMenuListView) findViewById(R.id.classphoto_listview);
		
		// Built here so that pblayout already exists when the create dialog refers to it.
		createProgressLayout();
		try {
			photos=(ArrayList<Photo>) db.findAll(Photo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// An empty cache gets a fresh list and keeps the loading panel visible; a non-empty cache
		// hides the panel at once.
		if(photos.size()==0){
			photos=new ArrayList<Photo>();
		}else{
			pl.setVisibility(View.GONE);
		}
		
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		
		setptr();
		
		super.initView();
	}

	private void setptr() {
		ptrFrame.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				startAccessInternet(LOADDOWN);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Refresh is allowed only when the last drag was vertical and the content is
				// scrolled to its top.
				return canDoRefreash?PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header):canDoRefreash;
			}
		});

	        ptrFrame.setLastUpdateTimeRelateObject(this);
	        ptrFrame.setResistance(1.7f);
	        ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
	        ptrFrame.setDurationToClose(100);
	        ptrFrame.setDurationToCloseHeader(500);
	        // With pull-to-refresh off, the refresh starts when the finger is released past the
	        // threshold, and the header stays visible until refreshComplete.
	        ptrFrame.setPullToRefresh(false);
	        ptrFrame.setKeepHeaderWhenRefresh(true);		
	}

	private void startAccessInternet(final int mode) {
		RequestParams params=new RequestParams();
		//上传数据
		params.addBodyParameter("classid", app.getClassid());
		params.addBodyParameter("num", "10");
		//第一次加载或者更新加载
		if(mode==FIRST_LOAD||mode==LOADDOWN){
			params.addBodyParameter("page", "1");
		}
		//相册翻页加载
		if(mode==LOADMORE){
			params.addBodyParameter("page", ""+(++page));
		}
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/GetPhotoAlbumByClassID", params, 
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result=responseInfo.result;
						// Takes the JSON array from the first '[' to the last ']', dropping any
						// wrapper text around it; a reply with no '[' during LOADMORE means there
						// are no more pages.
						if(result.indexOf("[")!=-1){
							String json = result.substring(result.indexOf("["),result.lastIndexOf("]")+1);

							// Arrays of nine characters or fewer are not parsed, so an empty "[]"
							// leaves the list unchanged.
							if(json.length()>9){
								Gson gson=new Gson();
								Type type=new TypeToken<ArrayList<Photo>>(){}.getType();
								ArrayList<Photo> list=gson.fromJson(json, type);
								if(mode==FIRST_LOAD){//第一次加载
									photos.clear();
									page=1;
									photos.addAll(list);
									try {
										db.deleteAll(Photo.class);
										db.saveAll(photos);
									} catch (DbException e) {
										e.printStackTrace();
									}
								}
								if(mode==LOADDOWN){//从上向下加载
									// A changed first album id, or an empty local list, counts as
									// an update; if the first id matches, the list and the page
									// counter are left as they are.
									if(photos.isEmpty()||!list.get(0).getId().equals(photos.get(0).getId())){//表明有更新
										photos.clear();
										page=1;
										photos.addAll(list);
										try {
											db.deleteAll(Photo.class);
											db.saveAll(photos);
										} catch (DbException e) {
											e.printStackTrace();
										}
									}
								}
								// Later pages are only appended in memory and never saved, so the
								// cache always holds just the most recent first page.
								if(mode==LOADMORE){//翻页加载
									photos.addAll(list);
								}
								
							}
						}else if(mode==LOADMORE){
							footerTextView.setText("没有更多了");
						}
						// Sent on every success path so that the refresh header always closes and
						// the adapter redraws.
						handler.sendEmptyMessage(REFRESH);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Rolling page back makes the next scroll to the bottom retry the same
						// page number.
						if(mode==LOADMORE){
							page--;
							footerTextView.setText("无法加载，请检查网络");
						}
						handler.sendEmptyMessage(REFRESH);		
					}
		});

	}

	/**
	 * 顶部按钮事件
	 * 创建相册
	 */
	public void send(View v){
		//弹出编辑框
		final EditText editText=new EditText(getApplicationContext());
		RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(layoutParams);
		editText.setTextSize(18);
		editText.setHint("请输入相册名称");
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("创建相册");
		builder.setView(editText);
		// 定义弹窗
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!TextUtils.isEmpty(editText.getText())){
					createNewAlbum(editText.getText().toString());
					builder.setView(pblayout);
				}else{
					Toast.makeText(getApplicationContext(), "相册名不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		// Not cancelable, so the dialog closes only through its two buttons.
		builder.setCancelable(false);
		
		// Kept in a field so the handler can dismiss it once the insert request reports back.
		dialog = builder.create();
		dialog.show();
		
		super.send(v);
	}
	
	/**
	 * 创建新相册
	 * @param title 相册名
	 */
	protected void createNewAlbum(String title){
		RequestParams params=new RequestParams();
		//上传数据，班级id，学校id，相册名，用户名
		String cid=app.getClassid();
		String comid=app.getComid();
		params.addBodyParameter("classid", cid);
		params.addBodyParameter("comid", comid);
		params.addBodyParameter("title", title);
		params.addBodyParameter("addman", app.getUname());
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, InsertPhotoAlbum, params, new RequestCallBack<String>() {
			// On success the list is reloaded as FIRST_LOAD, which replaces both the list and the
			// cache with page 1.
			public void onSuccess(ResponseInfo<String> responseInfo) {
				//更新相册
				startAccessInternet(FIRST_LOAD);
				//向用户提示
				handler.sendEmptyMessage(INSERTALBUMSUCCESS);
			};
			
			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(INSERTALBUMFAIL);
			}
		});
	}
	
	private void createProgressLayout(){
		pblayout=new LinearLayout(this);
		ViewGroup.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pblayout.setLayoutParams(params);
		pblayout.setOrientation(LinearLayout.HORIZONTAL);
		
		pbar=new ProgressBar(this);
		pblayout.addView(pbar);
		
		ptv=new TextView(this);
		LinearLayout.LayoutParams paramstv=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ptv.setLayoutParams(paramstv);
		ptv.setText("相册创建中");
		pblayout.addView(ptv);
	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores taps on the footer row, whose position is equal to photos.size().
		if(position<=photos.size()-1){
			Intent intent=new Intent(getApplicationContext(), ClassPhotoListActivity.class);
			intent.putExtra("photoid", photos.get(position).getId());
			intent.putExtra("photoname", photos.get(position).getTitle());
			intent.putExtra("lastman", photos.get(position).getAddman());
			startActivity(intent);
			overridePendingTransition(R.anim.base_slide_right_in, R.anim.base_slide_left_out);
		}
	}
	
	private class MyAdapter extends BaseAdapter{

		/**
		 * A single holder is shared across rows and reassigned in every getView call before any
		 * use.
		 */
		private ViewHolder holder;
		
		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(getApplicationContext(),R.layout.layout_dynamic_classphoto_listitem, null);
				holder.title=(TextView) convertView.findViewById(R.id.photo_title);
				holder.name=(TextView) convertView.findViewById(R.id.photo_name);
				holder.addtime=(TextView) convertView.findViewById(R.id.photo_addtime);
				holder.all=(ImageView) convertView.findViewById(R.id.photo_all);
				holder.imagep=(ImageView) convertView.findViewById(R.id.imagep);
				// The image is made square, with app.gethWidth() used for both width and height.
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) holder.imagep.getLayoutParams();
				params.width=app.gethWidth();
				params.height=app.gethWidth();
				holder.imagep.setLayoutParams(params);
				RelativeLayout.LayoutParams paramsall=(RelativeLayout.LayoutParams) holder.all.getLayoutParams();
				// Measures the icon at its natural size with UNSPECIFIED specs and then enlarges
				// its layout by 1.2; for example, 40x40 px becomes 48x48.
				int w = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
		        int h = View.MeasureSpec.makeMeasureSpec(0,
		                View.MeasureSpec.UNSPECIFIED);
		        holder.all.measure(w, h);
		        int height =holder.all.getMeasuredHeight();
		        int width = holder.all.getMeasuredWidth();
		        paramsall.width=(int)(width*1.2);
		        paramsall.height=(int)(height*1.2);
		        holder.all.setLayoutParams(paramsall);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.title.setText(photos.get(position).getTitle());
			holder.addtime.setText("发布时间："+Timeutil.parseTime(photos.get(position).getAddtime()));
			holder.name.setText("上传者："+photos.get(position).getAddman());
			// A new listener is made on each bind, so a recycled row opens the album it currently
			// shows.
			holder.all.setOnClickListener(new MyClick(photos.get(position).getId(), photos.get(position).getTitle()));
			return convertView;
		}

		class ViewHolder{
			TextView title,name,addtime;
			ImageView all,imagep;
		}
		
		class MyClick implements View.OnClickListener{

			String photoid;
			String photoname;
			public MyClick(String photoid,String photoname){
				this.photoid=photoid;
				this.photoname=photoname;
			}
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), ClassPhotoListActivity.class);
				intent.putExtra("photoid", photoid);
				intent.putExtra("photoname", photoname);
				startActivity(intent);
				print(TAG, "点击查看");
			}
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
	 * Converts using the screen density; for example, at density 2.0, 90 dp gives 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * 删除相册
	 * @param id 信息id
	 */
	private void deleteAlbum(String id) {
		RequestParams params=new RequestParams();
		params.addBodyParameter("id", id);
		params.addBodyParameter("comid", app.getComid());
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.example/LBBService.asmx/DelPhotoAlbum", params, 
				new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				handler.sendEmptyMessage(DELETESUCCESS);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
			}
		});
	}
	
	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			// Only the album's creator, matched by user name, may delete it; the row and its cache
			// entry are removed at once, without waiting for the server's reply.
			if(photos.get(position).getAddman().equals(app.getUname())){
				String photoId=photos.get(position).getId();
				//从网络删除
				deleteAlbum(photoId);
				photos.remove(position);
				try {
					db.deleteById(Photo.class, photoId);
				} catch (DbException e) {
					e.printStackTrace();
				}
				adapter.notifyDataSetChanged();
			}else{
				Toast.makeText(getApplication(), "无法删除", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	float downx=0.0f;
	float downy=0.0f;
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downx=ev.getRawX();
			downy=ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 按滑动角度决定是否允许下拉刷新
			double rad=Math.atan2(ev.getRawY()-downy, ev.getRawX()-downx); 
			double angle = Math.toDegrees(rad);
			// Drags within 45° of horizontal, such as swipe-menu gestures, turn refresh off; drags
			// in the two vertical bands turn it on.
			if(angle>=0&&angle<=45||angle<=0&&angle>=-45){
				canDoRefreash=false;
			}else if(angle>45&&angle<135){
				canDoRefreash=true;
			}else if(angle>=135&&angle<=180||angle<=-135&&angle>=-180){
				canDoRefreash=false;
			}else if(angle>-135&&angle<-45){
				canDoRefreash=true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Updated by onScroll and read when scrolling stops.
	 */
	boolean isBottom=false;
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A page is loaded only when scrolling stops at the bottom of a list that fills the view,
		// so a short list never pages.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&isBottom&&isFullScreen()){
			//加载更多
			footerTextView.setVisibility(View.VISIBLE);
			startAccessInternet(LOADMORE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The footer counts in totalItemCount; for example, first 5 plus 6 visible equals 11
		// total, so the list is at the bottom.
		isBottom=firstVisibleItem+visibleItemCount==totalItemCount;
	}
	
	/**
	 * Adds up the heights of the rows currently laid out and compares the sum with the list's own
	 * height.
	 */
	private boolean isFullScreen(){
		int allItemHeight=0;
		for(int i=0;i<listView.getChildCount();i++){
			allItemHeight+=listView.getChildAt(i).getHeight();
		}
		if(allItemHeight>=listView.getHeight()){
			return true;
		}else{
			return false;
		}
	}

}
