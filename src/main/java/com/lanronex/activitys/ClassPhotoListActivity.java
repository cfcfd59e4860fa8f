/*
 * Shows one class album's photos in a grid, loaded from a web service 26 at a time.
 * startAccessInternet posts the album id and page number, parses the returned JSON array into
 * photos, rebuilds the parallel URL array and messages the handler, which rebinds or refreshes
 * GridAdapter. When the list length is a nonzero multiple of 26, the adapter appends a footer cell
 * from getLoadMoreLayout; tapping it fetches the next page, while tapping a photo opens the
 * gallery. A user whose name matches lastman gets an upload button, and a finished upload reloads
 * from page 1.
 */
package com.lanronex.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.PhotoDetail;
import com.lanronex.uploadpic.BucketPicActivity;
import com.lanronex.utils.DisplayUtil;
import com.lanronex.utils.FileUtils;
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
import java.util.ArrayList;
import java.util.Collection;

public class ClassPhotoListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private GridView photosG;
	private ArrayList<PhotoDetail> photos;
	private String photoid;
	/**
	 * One-based page of the last request: set to 1 by LOAD, raised by LOADMORE and lowered again
	 * when a LOADMORE request fails.
	 */
	private int page;
	private boolean canloadmore;
	private GridAdapter adapter;
	private static final int LOAD = 1;
	private static final int LOADMORE = 2;
	private static final String TAG = "ClassPhotoListActivity";
	private RelativeLayout loadmoreLayout;

	/**
	 * Image URLs in the same order as photos, indexed by grid position in getView and rebuilt by
	 * getUrl after every successful load.
	 */
	private String[] picNetUrl;

	private DisplayImageOptions options;
	private ImageLoader imageLoader;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the model passed to startAccessInternet, so each reply is handled the
			// way it was requested.
			switch (msg.what) {
			case LOAD:
				photosG.setAdapter(adapter);
				break;
			case LOADMORE:
				adapter.notifyDataSetChanged();
				if (!canloadmore) {
					// Children 0 and 1 are the text and the progress bar, in the order
					// getLoadMoreLayout adds them.
					TextView tView = (TextView) loadmoreLayout.getChildAt(0);
					tView.setVisibility(View.VISIBLE);
					tView.setText("没了!");
					loadmoreLayout.getChildAt(1).setVisibility(View.INVISIBLE);
				} else {
					loadmoreLayout.getChildAt(0).setVisibility(View.VISIBLE);
					loadmoreLayout.getChildAt(1).setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};
	String titlename;
	private String lastman;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dynamic_classphoto_photolist);

		photoid = this.getIntent().getStringExtra("photoid");
		titlename = this.getIntent().getStringExtra("photoname");
		lastman = this.getIntent().getStringExtra("lastman");

		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();

		initView();
		initImageLoader();
		// The request starts before the user checks below, so it is sent even if the activity then
		// finishes.
		startAccessInternet(LOAD);
		titleView.setText(titlename);
		if (TextUtils.isEmpty(app.getUname()) || app == null
				|| TextUtils.isEmpty(lastman)) {
			finish();
			return;
		}
		// Only the user named by lastman sees the upload button; everyone else has it removed.
		if (app.getUname().equals(lastman)) {
			doneBt.setText("上传照片");
		} else {
			doneBt.setVisibility(View.GONE);
		}
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void onResume() {
		// Reuses the adapter across resumes so it keeps reading the same photos list.
		if (adapter == null) {
			adapter = new GridAdapter();
		}
		photosG.setAdapter(adapter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void initView() {

		photosG = (GridView) this.findViewById(R.id.classphoto_gridview);
		photosG.setOnItemClickListener(this);

		// Created once here; LOAD clears and refills it, and LOADMORE appends to it.
		photos = new ArrayList<PhotoDetail>();
		super.initView();
	}

	/**
	 * 获取图片网络地址
	 * 
	 */
	private void getUrl() {
		FileUtils fUtils = new FileUtils(getApplicationContext());
		picNetUrl = fUtils.getPicNetUrl(photos);
	}

	/**
	 * 网络获取数据
	 */
	private void startAccessInternet(final int model) {

		RequestParams params = new RequestParams();
		params.addBodyParameter("photoid", photoid);
		params.addBodyParameter("num", "26");

		// Any model other than LOAD or LOADMORE leaves page unchanged and requests it again.
		if (model == LOAD) {
			page = 1;
		}
		if (model == LOADMORE) {
			++page;
		}
		params.addBodyParameter("page", page + "");
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://photos.example/LBBService.asmx/GetClassPhotoByPhotoid", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						String content = responseInfo.result;

						// Keeps the text from the first '[' to the last ']' so anything around the
						// JSON array is dropped; a reply without '[' ends paging.
						if (content.indexOf("[") != -1) {

							content = content.substring(content.indexOf("["),
									content.lastIndexOf("]") + 1);
							Gson gson = new Gson();
							Type type = new TypeToken<ArrayList<PhotoDetail>>() {
							}.getType();

							if (model == LOAD) {
								photos.clear();
							}

							photos.addAll((Collection<? extends PhotoDetail>) gson
									.fromJson(content, type));
							getUrl();
							print("photos.size() : " + photos.size());
							// A page short of 26 leaves the whole list short of page * 26.
							if (photos.size() < page * 26)
								canloadmore = false;
							else
								canloadmore = true;
						} else {
							canloadmore = false;
						}

						// The callback works off the main thread's handler so the grid updates go
						// through handleMessage.
						handler.sendEmptyMessage(model);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "加载失败,请检查网络",
								Toast.LENGTH_SHORT).show();
						// The page not loaded is asked for again on the next tap.
						if (model == LOADMORE) {
							--page;
							handler.sendEmptyMessage(LOADMORE);
						}
					}
				});
	}

	/**
	 * GridView 适配器
	 * 
	 */
	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Adds one footer cell only when the list holds a nonzero multiple of 26 photos: 0 or
			// 30 photos give 0 or 30 cells, while 26 or 52 give 27 or 53.
			return (photos.size() < 26 || (photos.size() > 26 && photos.size() % 26 != 0)) ? photos
					.size() : photos.size() + 1;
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
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			// The single position after the last photo, photos.size(), is the footer and gets type
			// 2; every photo gets type 1.
			return position > photos.size() - 1 ? 2 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			int type = getItemViewType(position);
			// Views are created per type, so a recycled view already matches the position's type.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case 1:
					convertView = View.inflate(getApplicationContext(),
							R.layout.layout_dynamic_classphoto_photo_item, null);
					
					LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							app.gethWidth() * 8 / 3 - 30, app.gethWidth() * 8 / 3 - 30);
					convertView.setLayoutParams(params);

					holder.image = (ImageView) convertView
							.findViewById(R.id.photo_image);
					convertView.setTag(holder);
					break;
				case 2:
					// The footer is one shared layout with no tag, so holder stays null and no
					// image is loaded for it.
					convertView = getLoadMoreLayout();
					break;

				default:
					break;
				}

			} else {
				if (convertView.getTag() != null) {
					holder = (ViewHolder) convertView.getTag();
				}
			}
			if (holder != null && holder.image != null) {
				// picNetUrl must hold an entry for every photo position, which getUrl ensures
				// after each load.
				imageLoader.displayImage(picNetUrl[position], holder.image, options);
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView image;
		}

	}

	private RelativeLayout getLoadMoreLayout() {
		// Reuses the single footer and only refreshes its text, so the handler and onItemClick
		// always address the same two children.
		if (loadmoreLayout != null) {
			((TextView) loadmoreLayout.getChildAt(0)).setText(canloadmore ? "更多" : "没了!");
			return loadmoreLayout;
		}
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		loadmoreLayout = new RelativeLayout(this);
		// Sized like a photo cell so the footer fills one grid square.
		loadmoreLayout.setLayoutParams(new AbsListView.LayoutParams(
				app.gethWidth() * 8 / 3 - 30, app.gethWidth() * 8 / 3 - 30));

		// 文本
		TextView tView = new TextView(this);
		RelativeLayout.LayoutParams loadP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		loadP.addRule(RelativeLayout.CENTER_IN_PARENT);
		tView.setLayoutParams(loadP);
		tView.setGravity(Gravity.CENTER);
		tView.setTextColor(Color.BLACK);
		tView.setTextSize(DisplayUtil.sp2px(20, DisplayUtil.GetDisplayMetrics(
				LeBaoBeiApp.s_context).scaledDensity));
		if (canloadmore) {
			tView.setText("更多");
		} else {
			tView.setText("没了!");
		}
		loadmoreLayout.addView(tView, 0);

		// 进度条
		ProgressBar pBar = new ProgressBar(this);
		RelativeLayout.LayoutParams laParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		laParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		pBar.setLayoutParams(laParams);
		// Hidden until a footer tap starts loading; the handler hides it again when the page
		// arrives or fails.
		pBar.setVisibility(View.INVISIBLE);
		loadmoreLayout.addView(pBar, 1);

		return loadmoreLayout;
	}

	private void print(String string) {
		Log.i(TAG, string);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions up to photos.size() - 1 are photos; the only larger position is the footer.
		if (position <= photos.size() - 1) {
			Intent intent = new Intent(this, ClassPhotogalleryActivity.class);
			// The gallery receives the whole loaded list plus the tapped index, not just one
			// photo.
			intent.putExtra("photos", photos);
			intent.putExtra("position", position);
			intent.putExtra("photoname", titlename);
			startActivity(intent);
			this.overridePendingTransition(R.anim.base_slide_right_in,
					R.anim.base_slide_left_out);
		} else if (canloadmore) {
			// Shows the spinner in place of the text until the LOADMORE message restores them.
			loadmoreLayout.getChildAt(0).setVisibility(View.INVISIBLE);
			loadmoreLayout.getChildAt(1).setVisibility(View.VISIBLE);
			startAccessInternet(LOADMORE);
		}
	}

	@Override
	public void send(View v) {
		// Hands the album id, title and lastman to the picker; the request code lets
		// onActivityResult recognise the return.
		Intent intent = new Intent(this, BucketPicActivity.class);
		intent.putExtra("where", UPLOADPFOTO);
		intent.putExtra("title", titlename);
		intent.putExtra("photoAlubmId", photoid);
		intent.putExtra("lastman", lastman);
		startActivityForResult(intent, UPLOADPHOTOFROMABLUM);
		this.overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		super.send(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished upload started by send() triggers a reload from page 1.
		if (requestCode == UPLOADPHOTOFROMABLUM && resultCode == UPLOADPHOTOFROMABLUM_RESULTCODE) {
			startAccessInternet(LOAD);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
