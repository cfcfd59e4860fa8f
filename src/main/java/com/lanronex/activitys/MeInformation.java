/*
 * Shows a user's name, school, class and portrait, and lets the signed-in user replace their own
 * portrait when the activity is opened without a "username" extra. A button opens a bottom popup,
 * which launches the camera or a gallery picker. onActivityResult then resolves a file path,
 * getbytefileStream turns that file into a Base64 string, upLoadportraitImage posts it and reads
 * back an image URL, and upLoadportrait saves that URL against the user id. Both network callbacks
 * report through the handler's message codes, and the handler closes the progress dialog, shows a
 * toast and on final success calls refreshPortrait. The fields path and cpath are shared by the
 * picker launch, the result callback and the encoder, so they must be set before an upload starts.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.LoginInfo;
import com.lanronex.utils.FileSizeUtil;
import com.lanronex.utils.ImageCompressUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MeInformation extends Activity implements View.OnClickListener {
	private TextView name, schoolName, className;
	private ImageView portrait;
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private String username, imageUrl;
	private LeBaoBeiApp app;
	private Button takePhoto, selectAlbum, cancle, changePortrait;
	private PopupWindow changePortraitWindow;
	View popView;
	Animation enterAnimation, exitAnimation;
	/**
	 * Message codes for the handler: the first pair reports the image upload, the second pair
	 * reports saving the returned URL against the user.
	 */
	protected static final int UPLOADPHOTOSUCCESS = 0;
	protected static final int UPLOADPHOTOFAIL = 1;
	protected static final int UPLOADPHOTOURLSUCCESS = 2;
	protected static final int UPLOADPHOTOURLFAIL = 3;
	/**
	 * Assigned only in refreshPortrait, which opens a database file stored under the current
	 * user's id.
	 */
	private DbUtils db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_me_information);
		initView();
		initImageLoader();
		// The popup is built only for the user's own profile; otherwise changePortraitWindow stays
		// null, which onResume and onKeyDown check before touching it.
		if (username == null) {
			initPopupWindow();
		}
		setText();
	}

	private void initPopupWindow() {
		popView = View.inflate(this, R.layout.bottompopupmenu, null);
		takePhoto = (Button) popView.findViewById(R.id.bottom_takephoto);
		selectAlbum = (Button) popView.findViewById(R.id.bottom_selectalbum);
		cancle = (Button) popView.findViewById(R.id.bottom_cancle);
		takePhoto.setOnClickListener(this);
		selectAlbum.setOnClickListener(this);
		cancle.setOnClickListener(this);
		enterAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.windowenter);
		exitAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.windowexit);
		// A full-screen, non-focusable popup over a translucent backdrop; giving it a background
		// drawable together with setOutsideTouchable lets touches outside its content close it.
		changePortraitWindow = new PopupWindow(popView,
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, false);
		changePortraitWindow.setBackgroundDrawable(new ColorDrawable(Color
				.parseColor("#80000000")));
		changePortraitWindow.setTouchable(true);
		changePortraitWindow.setOutsideTouchable(true);
	}

	@Override
	protected void onResume() {
		// Coming back from the camera or gallery resumes this activity, so any popup still showing
		// is closed here.
		if (changePortraitWindow != null && changePortraitWindow.isShowing()) {
			changePortraitWindow.dismiss();
		}
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Here this method only creates progressDialog; initView calls it directly and ignores the
		// returned dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("头像上传中，请稍等。。。");
		return super.onCreateDialog(id);
	}

	private void initView() {
		// A null extra means the user's own profile, whose values come from the application object
		// in setText.
		username = getIntent().getStringExtra("username");
		imageUrl = getIntent().getStringExtra("imageUrl");
		app = (LeBaoBeiApp) getApplication();
		name = (TextView) findViewById(R.id.info_username);
		schoolName = (TextView) findViewById(R.id.info_schoolname);
		className = (TextView) findViewById(R.id.info_classname);
		portrait = (ImageView) findViewById(R.id.contact_header);
		if (username == null) {
			changePortrait = (Button) findViewById(R.id.info_changeportrait);
			changePortrait.setOnClickListener(this);
		}
		// Forces the portrait view square, with both sides taken from app.gethWidth().
		ViewGroup.LayoutParams params = portrait.getLayoutParams();
		params.width = app.gethWidth();
		params.height = app.gethWidth();
		portrait.setLayoutParams(params);
		// Must run during setup, because onActivityResult and the handler call progressDialog
		// without a null check.
		onCreateDialog(1);
	}

	private void setText() {
		name.setText(username == null ? app.getUname() : username);
		schoolName.setText(app.getComName());
		className.setText(app.getClassname());
		imageLoader
				.displayImage(imageUrl == null ? app.getImageUrl() : imageUrl,
						portrait, options);
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves the memory
		// each cached portrait takes.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default) // 加载时显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty) // 图片地址为空时显示的图片
				.showImageOnFail(R.drawable.ic_error) // 加载失败时显示的图片
				.cacheInMemory(true) // 图片缓存到内存中
				.cacheOnDisk(true) // 图片缓存到磁盘
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void back(View v) {
		stopActivity();
	}

	private void stopActivity() {
		finish();
		overridePendingTransition(R.anim.base_slide_left_in,
				R.anim.base_slide_right_out);
	}

	@Override
	public void onClick(View v) {
		// The view ids differ, so at most one of these independent checks matches a given click.
		if (v.getId() == R.id.info_changeportrait) {
			// Shown bottom-centred over the root layout; the enter animation is attached to the
			// popup's content view, not to the window.
			changePortraitWindow.showAtLocation(
					(View) findViewById(R.id.me_info), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			popView.setAnimation(enterAnimation);
			enterAnimation.start();
		}
		if (v.getId() == R.id.bottom_cancle) {
			dismissPopupWindow();
		}
		if (v.getId() == R.id.bottom_takephoto) {
			photo();
		}
		if (v.getId() == R.id.bottom_selectalbum) {
			selectAblum();
		}
	}

	/**
	 * Plays the exit animation first and closes the window only when it ends, so the slide-out
	 * stays visible.
	 */
	private void dismissPopupWindow() {
		popView.clearAnimation();
		popView.setAnimation(exitAnimation);
		exitAnimation.start();
		exitAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				changePortraitWindow.dismiss();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open popup and consumes the key; with no popup it finishes the
		// activity with the slide transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (changePortraitWindow != null && changePortraitWindow.isShowing()) {
				dismissPopupWindow();
				return true;
			}
			stopActivity();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// photo() set path before launching the camera, which wrote the image there through
		// EXTRA_OUTPUT, so the returned intent's data is not read.
		if (requestCode == BaseActivity.TAKE_PICTURE && resultCode == RESULT_OK) {
			if (path != null) {
				progressDialog.show();
				try {
					upLoadportraitImage(getbytefileStream(path));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), "发送失败",
						Toast.LENGTH_SHORT).show();
			}
		}
		// For a gallery pick, the content URI is turned back into a file path; a null path falls
		// through to the failure toast.
		if (requestCode == BaseActivity.SELECTPHOTOFROMABLUM && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			path = getPath(uri);
			File cfile = new File(getFilesDir() + "/imagecompress");
			if (!cfile.exists()) {
				cfile.mkdirs();
			}
			if (path != null) {
				// cpath is the compress directory's path with the picked file's name appended,
				// e.g. "/sdcard/DCIM/a.jpg" contributes "a.jpg".
				cpath = cfile.getPath()
						+ path.substring(path.lastIndexOf("/") + 1);
			}
			if (path != null) {
				progressDialog.show();
				try {
					upLoadportraitImage(getbytefileStream(path));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(), "发送失败",
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	private String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor actualImageCursor = managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualImageCursor == null ? -1 : actualImageCursor
					.getColumnIndex(proj[0]);
			if (actual_image_column_index >= 0 && actualImageCursor.moveToFirst()) {
				path = actualImageCursor.getString(actual_image_column_index);
			}
		}
		return path;
	}

	private void selectAblum() {
		// GET_CONTENT limited to openable images; the result comes back to onActivityResult under
		// SELECTPHOTOFROMABLUM.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra("return-data", true);
		startActivityForResult(intent, BaseActivity.SELECTPHOTOFROMABLUM);
	}

	/**
	 * path is the original image file; cpath is where a compressed copy is written when the
	 * original is too large.
	 */
	String path, cpath;

	public void photo() {
		Intent openCameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		File cfile = new File(getFilesDir() + "/imagecompress");
		if (!cfile.exists()) {
			cfile.mkdirs();
		}
		File file;
		// Uses a "myimage" folder on external storage when it is mounted, and otherwise the same
		// folder in app-private storage; the file name is the current time in milliseconds plus
		// ".jpg".
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			File folder = new File(getFilesDir() + "/myimage/");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			file = new File(getFilesDir() + "/myimage/",
					String.valueOf(System.currentTimeMillis()) + ".jpg");
		} else {
			File folder = new File(Environment.getExternalStorageDirectory()
					+ "/myimage/");
			if (!folder.exists()) {
				folder.mkdirs();
			}
			file = new File(Environment.getExternalStorageDirectory()
					+ "/myimage/", String.valueOf(System.currentTimeMillis())
					+ ".jpg");
		}
		path = file.getPath();
		// Built the same way as in the gallery branch, from the compress directory path and this
		// file's name.
		cpath = cfile.getPath() + path.substring(path.lastIndexOf("/") + 1);
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, BaseActivity.TAKE_PICTURE);
	}

	/**
	 * First upload stage: posts a time-based file name and the Base64 image text as form fields.
	 * On success, the URL parsed from the reply goes to the handler in msg.obj.
	 */
	private void upLoadportraitImage(String bytefileStream) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("ImagefileName",
				String.valueOf(System.currentTimeMillis()) + ".jpg");
		params.addBodyParameter("byteFileStream", bytefileStream);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/UploadImage", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(UPLOADPHOTOFAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String imageUrl = getResultImageUrl(responseInfo.result);
						Message message = new Message();
						message.what = UPLOADPHOTOSUCCESS;
						message.obj = imageUrl;
						handler.sendMessage(message);
					}
				});
	}

	private ProgressDialog progressDialog;
	/**
	 * Made with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates the activity. The first success code does not close the dialog: it chains into
	 * upLoadportrait, so the dialog stays up across both requests.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOADPHOTOSUCCESS:
				upLoadportrait((String) msg.obj);
				break;
			case UPLOADPHOTOFAIL:
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "上传失败，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			case UPLOADPHOTOURLSUCCESS:
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "上传成功",
						Toast.LENGTH_SHORT).show();
				refreshPortrait();
				break;
			case UPLOADPHOTOURLFAIL:
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "上传失败，请检查网络",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Second stage: links the uploaded image URL to the user id. The app-wide URL is replaced only
	 * after this request succeeds.
	 */
	private void upLoadportrait(final String imageUrl) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("uid", app.getUid());
		params.addBodyParameter("image", imageUrl);
		HttpUtils utils = new HttpUtils();
		utils.send(HttpRequest.HttpMethod.POST,
				"http://service.example/LBBService.asmx/SaveUserImage", params,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						handler.sendEmptyMessage(UPLOADPHOTOURLFAIL);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						handler.sendEmptyMessage(UPLOADPHOTOURLSUCCESS);
						app.setImageUrl(imageUrl);
					}
				});
	}

	/**
	 * Takes the text between the first "[" and the last "]" and parses it as one JSON object, e.g.
	 * `[{"imageurl":"x.jpg"}]` gives "x.jpg". It returns null when parsing fails or the key is
	 * absent.
	 */
	protected String getResultImageUrl(String result) {
		String jsonString = result.substring(result.indexOf("[") + 1,
				result.lastIndexOf("]"));
		String imageurl = null;
		try {
			JSONObject obj = new JSONObject(jsonString);
			try {
				imageurl = obj.getString("imageurl");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return imageurl;
	}

	/**
	 * Returns the chosen file's bytes as Base64 text. Base64.DEFAULT wraps lines, and the text is
	 * about 4/3 the byte count, so a 150 KB file yields roughly 200 KB of text plus newlines.
	 */
	private String getbytefileStream(String path) throws IOException {
		StringBuffer sBuffer = new StringBuffer();
		InputStream is = null;
		boolean compress = false;
		// size in KB; larger images are compressed to cpath first
		if (FileSizeUtil.getFileOrFilesSize(path, 2) > 200) {
			ImageCompressUtils imageCompressUtils = new ImageCompressUtils();
			imageCompressUtils.setFilename(cpath);
			// Writes the compressed copy to the cpath set by photo() or onActivityResult, so cpath
			// must already be set for that same image.
			imageCompressUtils.compressImage(path, 200, false);
			compress = true;
		}
		if (compress) {
			is = new FileInputStream(cpath);
		} else {
			is = new FileInputStream(path);
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int i = 0;
		// Reads the whole file into memory in 4096-byte chunks; read returns -1 at end of file.
		while ((i = is.read(b)) != -1) {
			bos.write(b, 0, i);
		}
		byte[] bytes = bos.toByteArray();
		b = Base64.encode(bytes, Base64.DEFAULT);
		Log.i(getClass().getSimpleName(), "" + b.length);
		sBuffer.append(new String(b));
		is.close();
		bos.close();
		return sBuffer.toString();
	}

	@Override
	protected void onDestroy() {
		// Deletes the compressed copies left in the imagecompress directory when the activity is
		// destroyed.
		File file = new File(getFilesDir() + "/imagecompress");
		if(file.exists()){
			File[] files = file.listFiles();
			if(file.length()==0){
				file.delete();
			}else{
				for(int i=0;i<files.length;i++){
					files[i].delete();
				}
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Redraws the portrait from the app's stored URL, then updates only the imageurl column of the
	 * LoginInfo row keyed by the user id in that user's "lbb" database; if no such row exists,
	 * nothing is written.
	 */
	private void refreshPortrait() {
		imageLoader.displayImage(app.getImageUrl(), portrait, options);
		db = DbUtils.create(getApplicationContext(), getFilesDir() + "/"
				+ app.getUid(), "lbb");
		LoginInfo info = null;
		try {
			info = db.findById(LoginInfo.class, app.getUid());
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (info != null) {
			info.setImageurl(app.getImageUrl());
			try {
				db.update(info, "imageurl");
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
}
