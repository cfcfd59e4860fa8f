/*
 * Shows one chat picture full screen through the image loader and closes on a tap. The "path"
 * extra is split at commas, and its last part is taken as the URL. If there is more than one part
 * and the first names an existing file, that file is shown instead, wrapped as a file URI for the
 * loader.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanronex.appteacher.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

/**
 * A chat picture on the whole screen. The extra "path" is "localPath,netUrl" for a picture this
 * side sent, or the picture's URL; the local file is shown while it exists. A tap closes.
 */
public class ChatImage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_image);
		ImageView image = (ImageView) findViewById(R.id.chat_image_view);
		String[] parts = getIntent().getStringExtra("path").split(",");
		// A path with no comma is a single part, so it is taken as the URL itself.
		String url = parts[parts.length - 1];
		if (parts.length > 1 && new File(parts[0]).exists()) {
			url = ImageDownloader.Scheme.FILE.wrap(parts[0]);
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		ImageLoader.getInstance().displayImage(url, image, options);
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
