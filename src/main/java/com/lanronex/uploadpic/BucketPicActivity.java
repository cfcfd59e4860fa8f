/*
 * Lists every picture in the device's external media store in a grid, newest first, where taps
 * toggle a selection; on send it uploads the selection over HTTP one file at a time. Each
 * request's callback starts the next, so only one request is in flight, and successCount and the
 * dialog are updated in order. Reaching the end of the list decides between a failure toast and
 * returning a result.
 */
package com.lanronex.uploadpic;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.MyConstant;
import com.lanronex.appteacher.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Picks pictures on the device and uploads them one after the other into the album
 * "photoAlubmId"; when at least one arrived the result is UPLOADPHOTOFROMABLUM_RESULTCODE, which
 * makes ClassPhotoListActivity reload the album.
 */
public class BucketPicActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * All picture file paths from the media store in grid order; a grid position is an index into
	 * this list.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Selected paths in tap order, which is also the upload order; a path is never held twice
	 * because a second tap removes it.
	 */
	private ArrayList<String> picked = new ArrayList<String>();
	private PicAdapter adapter = new PicAdapter();
	private DisplayImageOptions options;
	private ProgressDialog dialog;
	/**
	 * Uploads answered with success during the current send; reset to zero at each send.
	 */
	private int successCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bucket_pic);
		initView();
		titleView.setText("选择图片");
		doneBt.setText("上传");
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Asks only for the DATA column, the file path, sorted by DATE_ADDED descending so the
		// newest pictures come first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		// The empty view shows when the store has no pictures or the query returned null.
		findViewById(R.id.bucket_pic_empty).setVisibility(paths.isEmpty() ? View.VISIBLE : View.GONE);
		GridView grid = (GridView) findViewById(R.id.bucket_pic_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = paths.get(position);
		// Toggle: remove returns true when the path was picked; otherwise the path is added.
		// Tapping the same cell twice gives an empty selection.
		if (!picked.remove(path)) {
			picked.add(path);
		}
		// With three picks, the title shows the count 3 in its text.
		titleView.setText(picked.isEmpty() ? "选择图片" : "已选择" + picked.size() + "张");
		// Redraws the grid so every cell's check box follows picked.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void send(View v) {
		if (picked.isEmpty()) {
			Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		successCount = 0;
		// Indeterminate and not cancelable, so the user cannot leave while callbacks are still
		// chaining uploads.
		dialog = ProgressDialog.show(this, null, "上传中 1/" + picked.size(), true, false);
		upload(0);
	}

	/**
	 * Sends picked picture number index (the file itself in Base64), then the next one.
	 */
	private void upload(final int index) {
		// The chain ends when index passes the last pick: with 3 picks, upload(3) closes the
		// dialog and reports.
		if (index == picked.size()) {
			dialog.dismiss();
			// With zero successes the screen stays open with the selection intact so the user can
			// retry, and no result is set.
			if (successCount == 0) {
				Toast.makeText(this, "上传失败，请检查网络", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, "上传成功" + successCount + "张", Toast.LENGTH_SHORT).show();
			// A result is set only when at least one picture arrived; for example, 2 of 3 shows a
			// count of 2 and returns the reload result.
			setResult(UPLOADPHOTOFROMABLUM_RESULTCODE);
			finish();
			return;
		}
		dialog.setMessage("上传中 " + (index + 1) + "/" + picked.size());
		String path = picked.get(index);
		String content;
		try {
			content = readBase64(path);
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable file is skipped without a request and counts as a failure.
			upload(index + 1);
			return;
		}
		LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
		RequestParams params = new RequestParams();
		// The file name is the part after the last slash; a path with no slash is sent whole.
		params.addBodyParameter("ImagefileName", path.substring(path.lastIndexOf("/") + 1));
		params.addBodyParameter("byteFileStream", content);
		// Album id and title come from the extras of the Intent that started this screen.
		params.addBodyParameter("photoid", getIntent().getStringExtra("photoAlubmId"));
		params.addBodyParameter("title", getIntent().getStringExtra("title"));
		params.addBodyParameter("addman", app.getUname());
		// Each request has a 60000 ms timeout; the picture goes as Base64 in the form body, about
		// a third larger than the file.
		new HttpUtils(60000).send(HttpRequest.HttpMethod.POST, MyConstant.FileUploadImage, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Success and failure both move on to the next picture, so one failure
						// never stops the rest.
						successCount++;
						upload(index + 1);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						upload(index + 1);
					}
				});
	}

	private String readBase64(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		// Base64.DEFAULT wraps the output with line breaks every 76 characters.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Grid adapter over paths that reads picked for each check box, so any change to picked needs
	 * notifyDataSetChanged.
	 */
	private class PicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses row views; image and check box are reset on every call, so a recycled cell
			// never shows another path's state.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.bucket_pic_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.bucket_pic_image);
			// FILE.wrap prefixes the path with the file scheme so the image loader reads it from
			// disk.
			ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(paths.get(position)),
					image, options);
			((CheckBox) convertView.findViewById(R.id.bucket_pic_check))
					.setChecked(picked.contains(paths.get(position)));
			return convertView;
		}
	}
}
