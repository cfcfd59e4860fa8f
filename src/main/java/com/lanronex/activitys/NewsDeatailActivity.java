/*
 * Shows one news item: the title comes from the "title" extra and the body from the "content"
 * extra, which is Base64-decoded HTML rendered in a WebView, and the shared done button is hidden.
 */
package com.lanronex.activitys;

import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.lanronex.BaseActivity;
import com.lanronex.appteacher.R;

public class NewsDeatailActivity extends BaseActivity {
	private WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.news_detail_layout);
		super.onCreate(savedInstanceState);
		initView();
		doneBt.setVisibility(View.GONE);
		titleView.setText(getIntent().getStringExtra("title"));
		// The decoded bytes become a String in the platform default charset before being loaded as
		// text/html.
		String data=new String(Base64.decode(getIntent().getStringExtra("content"), Base64.DEFAULT));
		webview.getSettings().setDefaultTextEncodingName("UTF -8");
        webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}

	@Override
	protected void initView() {
		super.initView();
		webview=(WebView) findViewById(R.id.news);
	}

}
