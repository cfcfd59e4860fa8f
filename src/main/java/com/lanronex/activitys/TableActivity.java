/*
 * The main screen after login. It opens the user's database if needed, builds five fragments
 * behind a bottom tab bar, starts BackgroundServices and fetches the three contact lists into the
 * application. showTab swaps the fragment in table_content, colours the chosen tab and refreshes
 * the unread badge, which changeCount counts from OutlineRecord rows. A receiver registered in
 * onCreate and removed in onDestroy finishes the screen on "unlogin" and refreshes the badge on
 * new-message broadcasts.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.MyConstant;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.entrys.Teacher;
import com.lanronex.fragments.ChatFragment;
import com.lanronex.fragments.ContactsFragment;
import com.lanronex.fragments.DynamicFragment;
import com.lanronex.fragments.IndexFragment;
import com.lanronex.fragments.MeFragment;
import com.lanronex.services.BackgroundServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: five fragments switched by the bottom tab bar. The chat tab carries the count
 * of unread (offline) messages.
 */
public class TableActivity extends Activity implements View.OnClickListener {
	/**
	 * Index of the chat tab; fragments, ids and tabs all share one order.
	 */
	private static final int CHAT = 3;
	private Fragment[] fragments;
	private TextView[] tabs;
	private TextView countView;
	private LeBaoBeiApp app;
	/**
	 * Starts at -1 so that the first showTab call always replaces the fragment, whichever index it
	 * gets.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_table);
		app = (LeBaoBeiApp) getApplication();
		// Opened first so that loadThreeList's callbacks can store classmates and friends.
		if (app.db == null) {
			app.createDbUtil();
		}
		fragments = new Fragment[] { new IndexFragment(), new DynamicFragment(),
				new ContactsFragment(), new ChatFragment(), new MeFragment() };
		int[] ids = { R.id.table_tab_index, R.id.table_tab_dynamic,
				R.id.table_tab_news, R.id.table_tab_chat, R.id.table_tab_me };
		tabs = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++) {
			tabs[i] = (TextView) findViewById(ids[i]);
			// The tag holds the tab's index, which onClick passes on to showTab.
			tabs[i].setTag(i);
			tabs[i].setOnClickListener(this);
		}
		countView = (TextView) findViewById(R.id.table_chat_count);
		// BootReceiver opens this screen with "HaveOutLineMessage": show the chats then.
		showTab("HaveOutLineMessage".equals(getIntent().getAction()) ? CHAT : 0);
		startService(new Intent(this, BackgroundServices.class));
		IntentFilter filter = new IntentFilter("unlogin");
		filter.addAction(BackgroundServices.NEWMESSAGE);
		registerReceiver(receiver, filter);
		loadThreeList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		changeCount();
	}

	@Override
	public void onClick(View v) {
		showTab((Integer) v.getTag());
	}

	private void showTab(int index) {
		// A tap on the tab already shown does nothing, so its fragment is not replaced and
		// rebuilt.
		if (index == current) {
			return;
		}
		current = index;
		getFragmentManager().beginTransaction()
				.replace(R.id.table_content, fragments[index]).commit();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(i == index ? Color.parseColor("#3F9FD8") : Color.parseColor("#666666"));
		}
		changeCount();
	}

	/**
	 * Shows on the chat tab how many offline messages are still unread (the OutlineRecord rows that
	 * ChatActivity removes once they are read).
	 */
	public void changeCount() {
		int count = 0;
		try {
			// app.db is null once MeFragment's logout closed it.
			List<OutlineRecord> records = app.db == null ? null : app.db.findAll(OutlineRecord.class);
			if (records != null) {
				count = records.size();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// More than 99 shows as "99+", and a count of zero hides the badge.
		countView.setText(count > 99 ? "99+" : count + "");
		countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Asks the service for the teachers, the classmates and the friends, and puts them into the
	 * application's lists; classmates and friends are stored in the user's database as well.
	 */
	public void loadThreeList() {
		RequestParams teacherParams = new RequestParams();
		teacherParams.addBodyParameter("uid", app.getUid());
		load(HttpRequest.HttpMethod.POST, MyConstant.GetTeacherByT, teacherParams,
				app.getTeachers(), new TypeToken<ArrayList<Teacher>>() {}, false);
		RequestParams babyParams = new RequestParams();
		babyParams.addBodyParameter("uid", app.getUid());
		babyParams.addBodyParameter("classid", app.getClassid());
		load(HttpRequest.HttpMethod.POST, MyConstant.GetClassBabyByTeacher, babyParams,
				app.getClassmates(), new TypeToken<ArrayList<Classmate>>() {}, true);
		// The friends list is fetched by GET with the uid in the query string, so no body
		// parameters are passed.
		load(HttpRequest.HttpMethod.GET, MyConstant.GetUserrelation + "uid=" + app.getUid(),
				null, app.getFriends(), new TypeToken<ArrayList<Friend>>() {}, true);
	}

	/**
	 * On success, the response text from the first "[" to the last "]" is parsed as a list of T
	 * and replaces the contents of target. With store set, the list is also saved by
	 * saveOrUpdateAll. A response without "[", or a failure, leaves target as it was. A null
	 * params sends the request without a body.
	 */
	private <T> void load(HttpRequest.HttpMethod method, String url, RequestParams params,
			final ArrayList<T> target, final TypeToken<ArrayList<T>> type, final boolean store) {
		RequestCallBack<String> callBack = new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				if (result == null || result.indexOf("[") == -1) {
					return;
				}
				result = result.substring(result.indexOf("["), result.lastIndexOf("]") + 1);
				ArrayList<T> list = new Gson().fromJson(result, type.getType());
				target.clear();
				target.addAll(list);
				// Skipped while the database is closed, so in that case only the in-memory lists
				// are updated.
				if (store && app.db != null) {
					try {
						app.db.saveOrUpdateAll(list);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		};
		HttpUtils utils = new HttpUtils();
		if (params == null) {
			utils.send(method, url, callBack);
		} else {
			utils.send(method, url, params, callBack);
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// "unlogin" ends this screen; the only other action the filter admits, the new-message
			// one, just updates the badge.
			if ("unlogin".equals(intent.getAction())) {
				finish();
			} else {
				changeCount();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
