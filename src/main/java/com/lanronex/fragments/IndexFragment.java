/*
 * Builds the teacher's home screen: it inflates the layout, shrinks the avatar view to its natural
 * measured size minus 10dp on each side, and loads the user's avatar URL into it through Universal
 * Image Loader. Six image tiles share one click handler, which opens the matching activity, sets a
 * right-in/left-out slide transition and logs the tap. The layout must be inflated into v before
 * init runs, and initImageLoader must build the options before displayImage uses them.
 */
package com.lanronex.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.BbsActivity;
import com.lanronex.activitys.CheckRollActivity;
import com.lanronex.activitys.ClassNewsActivity;
import com.lanronex.activitys.ClassPhotos;
import com.lanronex.activitys.SendNoticeActivity;
import com.lanronex.activitys.TeachPlanActivity;
import com.lanronex.appteacher.R;
import com.lanronex.customer.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class IndexFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "Index";
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private CircleImageView profileImage;
	private ImageView bbs;
	private ImageView classNews;
	private ImageView sendNotice;
	private ImageView teachContent;
	private ImageView checkRoll;
	private ImageView upPhoto;
	private View v;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.layout_index, container, false);
		profileImage = (CircleImageView) v
				.findViewById(R.id.index_profile_image);
		// UNSPECIFIED specs of size 0 let the view report its own preferred size before any
		// layout; for example, 160px at density 2 becomes 160 − 20 = 140px.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		profileImage.measure(w, h);
		int width = profileImage.getMeasuredWidth();
		int height = profileImage.getMeasuredHeight();
		// The cast requires the avatar's parent in layout_index to be a RelativeLayout, otherwise
		// it throws ClassCastException.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) profileImage
				.getLayoutParams();
		params.width = width - dp2px(10);
		params.height = height - dp2px(10);
		profileImage.setLayoutParams(params);
		init();
		initImageLoader();
		LeBaoBeiApp app = (LeBaoBeiApp) getActivity().getApplication();
		// The ImageLoader singleton must already hold a configuration, or the library throws when
		// displayImage is called.
		imageLoader.displayImage(app.getImageUrl(), profileImage, options);
		return v;
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// Placeholders cover the loading, empty-URL and failure cases; images are cached in memory
		// and on disk, rotated by EXIF data, and decoded as RGB_565, which uses 2 bytes per pixel
		// instead of 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * applyDimension multiplies by the screen density and the cast truncates: 10dp at density 1.5
	 * gives 15px, and at 2.75 it gives 27px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Each tile's id must match a case in onClick, or a tap on it does nothing.
	 */
	private void init() {
		classNews = (ImageView) v.findViewById(R.id.classnews);
		classNews.setOnClickListener(this);
		bbs = (ImageView) v.findViewById(R.id.classbbs);
		bbs.setOnClickListener(this);
		sendNotice = (ImageView) v.findViewById(R.id.sendnotice);
		sendNotice.setOnClickListener(this);
		teachContent = (ImageView) v.findViewById(R.id.teachcontent);
		teachContent.setOnClickListener(this);
		checkRoll = (ImageView) v.findViewById(R.id.checkroll);
		checkRoll.setOnClickListener(this);
		upPhoto = (ImageView) v.findViewById(R.id.upphoto);
		upPhoto.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The parameter v shadows the inflated-root field; unknown ids fall through and are
		// ignored.
		switch (v.getId()) {
		case R.id.classnews:
			onClassNews();
			break;
		case R.id.classbbs:
			onBbs();
			break;
		case R.id.sendnotice:
			onNotice();
			break;
		case R.id.teachcontent:
			onTeachNews();
			break;
		case R.id.checkroll:
			onCheckRoll();
			break;
		case R.id.upphoto:
			onClassPhoto();
			break;
		}
	}

	/**
	 * The only private launcher; each launcher starts its screen first, because
	 * overridePendingTransition only applies when called right after startActivity.
	 */
	private void onCheckRoll() {
		startActivity(new Intent(getActivity().getApplicationContext(),
				CheckRollActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		Log.i(TAG, "点击签到");
	}

	/**
	 * Opens the notice-sending screen with the shared slide animation.
	 */
	public void onNotice() {
		startActivity(new Intent(getActivity().getApplicationContext(),
				SendNoticeActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		Log.i(TAG, "点击通知");
	}

	/**
	 * Opens the class forum screen and logs the tap under TAG.
	 */
	public void onBbs() {
		startActivity(new Intent(getActivity().getApplicationContext(),
				BbsActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);

		Log.i(TAG, "点击班级论坛");
	}

	/**
	 * Opens the class news screen with the same transition as the other tiles.
	 */
	public void onClassNews() {
		startActivity(new Intent(getActivity().getApplicationContext(),
				ClassNewsActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		Log.i(TAG, "点击班级新闻");
	}

	/**
	 * Opens the class photo album screen.
	 */
	public void onClassPhoto() {
		startActivity(new Intent(getActivity().getApplicationContext(),
				ClassPhotos.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		Log.i(TAG, "点击班级相册");
	}

	public void onTeachNews() {

		// Opens the teaching plan screen; the Intent is built from the application context, like
		// every launcher here.
		startActivity(new Intent(getActivity().getApplicationContext(),
				TeachPlanActivity.class));
		getActivity().overridePendingTransition(R.anim.base_slide_right_in,
				R.anim.base_slide_left_out);
		Log.i(TAG, "点击教学内容");
	}

}
