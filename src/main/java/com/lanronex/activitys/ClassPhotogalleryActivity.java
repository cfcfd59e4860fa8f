/*
 * Shows one album's photos in a horizontal gallery with a large preview, and a slide-up panel that
 * lists, posts and deletes comments on the selected photo. The intent supplies the photo list, the
 * start position and the album title. currentPosition follows the gallery selection and picks
 * whose nid every comment request sends. Request callbacks refill the shared comments list and
 * post a code to the handler, which refreshes the adapter, the input row and the progress bar.
 * Swipe-to-delete removes a comment only when its uid matches the logged-in user.
 */
package com.lanronex.activitys;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.adapter.CommentAdapter;
import com.lanronex.appteacher.R;
import com.lanronex.customer.commentLayout;
import com.lanronex.entrys.BBSComment;
import com.lanronex.entrys.PhotoDetail;
import com.lanronex.utils.FileUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  图片查看
 * **/

public class ClassPhotogalleryActivity extends Activity implements AdapterView.OnItemSelectedListener,SwipeMenuListView.OnMenuItemClickListener{
	private ImageView imageShow;
	private Gallery gallery;
	private LinearLayout pblayout;
	private MyAdapter galleryAdapter;
	private SwipeMenuListView commentsList; // 评论
	private Button sendComment;
	private CommentAdapter adapter;
	private EditText commentEdittext; // 评论内容
	/**
	 * Index into photos of the photo in the preview; taken from the intent, changed on every
	 * gallery selection and reapplied in onResume.
	 */
	private int currentPosition=0;
	private ProgressBar bar;
	private int pos;
	/**
	 * Read from the "photos" intent extra; getCount and every request index into it, so it must be
	 * non-null for the screen to work.
	 */
	private ArrayList<PhotoDetail> photos; // 图片列表
	private LeBaoBeiApp app;
	private String[] picUrl;
	private TextView title;
	private String titlename;
	private ImageLoader imageLoader;
	private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
	private commentLayout commentlayout; //评论页面
	/**
	 * Shared by the request callbacks, the CommentAdapter and the swipe handler; it is mutated in
	 * place so the adapter built on it sees changes after notifyDataSetChanged.
	 */
	private ArrayList<BBSComment> comments;
	
	private static final String GetComment="http://service.example/LBBService.asmx/GetCommentInfoByInfoid";  // 评论
	private static final String SaveComment="http://service.example/LBBService.asmx/SaveCommentInfo";	// 添加
	
	private static final String DeleteComment = "http://service.example/LBBService.asmx/DeleteCommentInfo"; // 删除
	
	private static final String TAG="ClassPhotogalleryActivity";
	
	/**
	 * Message codes the request callbacks send to the handler.
	 */
	protected static final int LOADCOMMENTFINISH=0;  // 加载完成
	protected static final int SENDSUCCESS=1;  //评论成功
	
	protected static final int DELETESUCCESS = 2; // 删除成功
	
	Bitmap bitmap;
	
	/**
	 * Each branch reacts to one request outcome, and every message ends by hiding the progress
	 * bar.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LOADCOMMENTFINISH: 
				pblayout.setVisibility(View.GONE);
				// The first load binds a new adapter to the comments list; later loads only notify
				// it, because the same list object was refilled.
				if(null==adapter){
					adapter =new CommentAdapter(getApplicationContext(),comments);
					commentsList.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
			break;
			// After a post succeeds, comments are reloaded so the new one shows, then the input
			// row is cleared and collapsed.
			case SENDSUCCESS:		
				getComment();
				hideSoft();   // 隐藏键盘
				sendComment.setVisibility(View.GONE);
				commentEdittext.setText("");
				commentEdittext.setVisibility(View.GONE);
				SoftUtils.hideSoft(commentEdittext, getApplicationContext());
				break;
			case DELETESUCCESS: 
				Toast.makeText(getApplicationContext(), "删除成功", Toast.LENGTH_SHORT).show();
				break;
			}
				// Runs for every message code, including DELETESUCCESS.
				bar.setVisibility(View.GONE);	
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_classphoto_photo);		
		// The loader and options must exist before the gallery adapter set in onResume displays
		// any image.
		initImageLoader(); //  初始化 imageloader
		init();  // 初始化
		// Created here, before any user action can trigger a comment callback that fills it.
		comments=new ArrayList<BBSComment>();
		
		
        // create menu
        SwipeMenuCreator creator = createSwipeMenu();
        // The list itself handles swipes; this activity handles taps on the revealed item.
        commentsList.setMenuCreator(creator);
        commentsList.setOnMenuItemClickListener(this);
	}
	// 初始化图片加载器
	private void initImageLoader(){
		imageLoader=ImageLoader.getInstance();
		// Placeholders cover loading, an empty URL and failure; images are cached in memory and on
		// disk, and RGB_565 stores 2 bytes per pixel instead of 4.
		options=new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	@Override
	protected void onResume() {
		// The adapter is built once and reused across resumes; setSelection returns the gallery to
		// the last viewed photo.
		if(null==galleryAdapter){
			galleryAdapter=new MyAdapter();
		}
		gallery.setAdapter(galleryAdapter);
		gallery.setOnItemSelectedListener(this);  // 选择监听
		gallery.setSelection(currentPosition);
		super.onResume();
	}
	
	private void init(){
		app=(LeBaoBeiApp)this.getApplication();
		// Falls back to 0 when the extra is missing.
		currentPosition=getIntent().getIntExtra("position", 0);     // 图片位置
		titlename = getIntent().getStringExtra("photoname");
	    photos=(ArrayList<PhotoDetail>)getIntent().getSerializableExtra("photos");
		
		
		title =(TextView)findViewById(R.id.photo_g_title);
		title.setText(titlename);
		
		gallery=(Gallery)findViewById(R.id.photo_gallery);
		commentlayout=(commentLayout)findViewById(R.id.photo_showlayout);
		pblayout=(LinearLayout)findViewById(R.id.photo_pb);
		commentsList=(SwipeMenuListView)findViewById(R.id.photo_comment_list);
		commentEdittext=(EditText)findViewById(R.id.photo_comment_edittext);
		sendComment=(Button)findViewById(R.id.photo_replay);
		imageShow=(ImageView)findViewById(R.id.photoview); // 图片
		bar=(ProgressBar)findViewById(R.id.photo_g_p);
		setPicUrl();
		setImageLayout(); // 设置图片高度
		
	}
	
	private void setPicUrl(){
		FileUtils utils = new FileUtils(getApplicationContext());
		picUrl=utils.getPicUrl(photos,titlename); //当前相册的图片
	}
	
	/**设置图片框的 高度
	 * **/
	private void setImageLayout(){
		ViewGroup.LayoutParams params=imageShow.getLayoutParams();
		// The preview is a square of gethWidth()*8 minus 20 pixels per side, so 90 gives 700 by
		// 700.
		params.width=app.gethWidth()*8-20;
		params.height=app.gethWidth()*8-20;
		imageShow.setLayoutParams(params);
	}
	

	//gallery
	private class MyAdapter extends BaseAdapter{
		
		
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new view is built on every call instead of reusing convertView; each thumbnail is
			// a square a quarter of gethWidth()*8, so 90 gives 180 pixels.
			ImageView iv=new ImageView(getApplicationContext());
			
			iv.setLayoutParams(new Gallery.LayoutParams((app.gethWidth()*8)/4,
					(app.gethWidth()*8)/4));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			imageLoader.displayImage(photos.get(position).getPhotourl(), iv, options);

			return iv;
		}
		
	}
	
	/**
	 *  图片切换
	 * **/
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Stored so that later comment loads and posts apply to this photo.
		currentPosition=position;
		imageLoader.displayImage(photos.get(position).getPhotourl(), imageShow, options);
		
		print(" gallary position"+position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/**
	 *  点击图片时，查看评论
	 * **/
	public void scanComment(View v){
		showComment();
	}
	
	private void showComment(){
		// Opens only when hidden, so a repeat tap neither restarts the animation nor reloads.
		if(commentlayout.getVisibility()==View.GONE){
			commentlayout.setVisibility(View.VISIBLE);
			ObjectAnimator animator=(ObjectAnimator)AnimatorInflater.loadAnimator(
					getApplicationContext(), R.animator.slid_in_bottom);
			animator.setTarget(commentlayout);
			animator.start();
			getComment(); // 加载评论
		}
	}
	    /**
	     * 获取评论列表
	     * **/
		private void getComment(){
			// Asks for page 1 of up to 10 comments on the current photo's nid.
			RequestParams params = new RequestParams();
			params.addBodyParameter("infoid", photos.get(currentPosition).getNid());
			params.addBodyParameter("num","10");
			params.addBodyParameter("page", "1");
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.POST, GetComment, params, new RequestCallBack<String>() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					String result=responseInfo.result;
					print("返回的值:"+result);
					
					// The array is cut from the first "[" to the last "]" inclusive, so "ab[1]cd"
					// yields "[1]". With no "[" the list keeps its old contents, but the handler
					// still refreshes.
					if(result.indexOf("[")!=-1){
						String javaJsonString = result.substring(result.indexOf("["), (result
								.lastIndexOf("]"))+1);
						Type t=new TypeToken<ArrayList<BBSComment>>(){}.getType();
						Gson gson= new Gson();
						// clear plus addAll keeps the list object the adapter already holds.
						comments.clear();     // 先清空链表
						comments.addAll((Collection<? extends BBSComment>) gson.fromJson(javaJsonString, t));
						print("json  :  " + javaJsonString);
					
					}
					handler.sendEmptyMessage(LOADCOMMENTFINISH);
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					print(msg);	
					// On failure the list is emptied so the panel shows no comments from an
					// earlier load.
					comments.clear();
					handler.sendEmptyMessage(LOADCOMMENTFINISH);
				}
			});
		
		 }
		
		/***
		 * 隐藏评论界面
		 * **/
		public void hideComment(View v){
			// The panel is set GONE before the slide-out animation starts.
			commentlayout.setVisibility(View.GONE);
			ObjectAnimator animator=(ObjectAnimator)AnimatorInflater.loadAnimator(
					getApplicationContext(), R.animator.slid_out_bottom);
			animator.setTarget(commentlayout);
			animator.start();
		}
		/**
		 *  发表评论
		 * **/
		public void sendComment(View v){
			// Toggles the input row: the first tap shows and focuses it, and the next tap hides
			// the keyboard and the row.
			if(commentEdittext.getVisibility()==View.GONE){
				commentEdittext.setVisibility(View.VISIBLE);
				sendComment.setVisibility(View.VISIBLE);
				commentEdittext.requestFocus();
				// The keyboard request waits 998 ms, and the timer cancels itself after its single
				// run.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {  // 约一秒后弹出键盘
					
					@Override
					public void run() {
						InputMethodManager inputManager=
								(InputMethodManager)commentEdittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(commentEdittext, 0);
						timer.cancel();
					}
				}, 998);
			
				
			}else{
				hideSoft();
				commentEdittext.setVisibility(View.GONE);
				sendComment.setVisibility(View.GONE);
			}
			
			 
		}
		
		public void sendReplay(View v){
			
			// Posts the typed text on the current photo with the ids and user type from app, plus
			// a local timestamp in yyyy-MM-dd HH:mm:ss form.
			RequestParams params = new RequestParams();
			params.addBodyParameter("comid",app.getComid());
			params.addBodyParameter("infoid", photos.get(currentPosition).getNid());
			params.addBodyParameter("infotype", "BabyFrist");
			params.addBodyParameter("content",commentEdittext.getText().toString());
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date= new Date(System.currentTimeMillis());
			
			params.addBodyParameter("commenttime", sdf.format(date));
			params.addBodyParameter("commentuid", app.getUid());
			params.addBodyParameter("commentuname", app.getUname());
			params.addBodyParameter("commentutype", app.getUserflag()+"");
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.POST, SaveComment, params, new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					// Only an exactly empty body counts as success; any other body shows nothing
					// and leaves the text in place.
					if(responseInfo.result.equals("")){
						Toast.makeText(getApplicationContext(), "评论成功", Toast.LENGTH_SHORT)
						.show();		
					handler.sendEmptyMessage(SENDSUCCESS);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					print("返回的信息"+msg);
					
				}	
			});
			
			
			
		}
		
		
		
		private void hideSoft(){
			InputMethodManager manager=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS asks to hide the keyboard unless it was opened explicitly by the
			// user.
			manager.hideSoftInputFromWindow(commentEdittext.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		
		private void print(String s){
			Log.i(TAG, s);
		}
		
		/**
		 * 返回
		 * @param v
		 */
		public void back(View v){
			stopActivity();
		}
		
		private void stopActivity(){
			// overridePendingTransition comes right after finish so the slide animation applies to
			// this exit.
			finish(); 
			overridePendingTransition(R.anim.base_slide_left_in,R.anim.base_slide_right_out);
		}
		/**
		 *  后退键
		 * **/
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back runs the same exit as the back button, then the key event is still passed on to
			// the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
					stopActivity();
			}
			return super.onKeyDown(keyCode, event);
		}
		
		
		/**
		 * 滑动删除
		 */
		private SwipeMenuCreator createSwipeMenu(){
			// Every row gets exactly one item, so index 0 in onMenuItemClick is always this delete
			// action.
			SwipeMenuCreator creator= new SwipeMenuCreator() {
				
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem deleteItem =new SwipeMenuItem(getApplicationContext());
					deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F,0x25))); 
					deleteItem.setWidth(dp2px(90));  // 宽度
					deleteItem.setIcon(R.drawable.ic_delete);
					menu.addMenuItem(deleteItem);
				}
			};
			return creator;
		}
		
		/**
		 *  像素转换
		 */
		private int dp2px(int dp){
			// Converts dp to pixels by screen density, truncated to int; 90 dp at density 2.0
			// gives 180.
			return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dp, getResources().getDisplayMetrics());
		}
		
		// 删除评论
		private void deleteComment(String comid,String id){
			// A successful delete only shows a toast through the handler; a failed one is ignored.
			RequestParams params =new RequestParams();
			params.addBodyParameter("comid", comid);
			params.addBodyParameter("id", id);
			HttpUtils utils = new HttpUtils();
			utils.send(HttpRequest.HttpMethod.POST, DeleteComment, params, new RequestCallBack<String>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
				   handler.sendEmptyMessage(DELETESUCCESS);	
				}		
			});
		};
		
		@Override
		public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
			switch (index) {
				case 0:
					// Only the author may delete. The row is removed locally right after the
					// request is sent, without waiting for its reply.
					if(comments.get(position).getCommentuid().equals(app.getUid())){
						
						deleteComment(app.getComid(), comments.get(position).getId());
						comments.remove(position);
						adapter.notifyDataSetChanged();
					}else{
						Toast.makeText(getApplication(), "无法删除", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
			// Returning false lets the list close the open swipe menu.
			return false;
		}
		
}
