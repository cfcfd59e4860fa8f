/*
 * Lists the class forum's topics from the service and opens one in BbsItemActivity when it is
 * tapped. onResume calls load, which posts the class id with page 1 and 50 topics per page. The
 * callback replaces topics, the adapter redraws from that same list, and the empty view shows when
 * the list is empty. onItemClick passes the tapped topic's ID as "parentid", along with its title,
 * time and content.
 */
package com.lanronex.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.MyConstant;
import com.lanronex.appteacher.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;

/**
 * The class forum: its topics, newest first; a tap opens the topic with its replies.
 */
public class BbsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView bbsListView;
	private TextView emptyView;
	private ArrayList<Topic> topics = new ArrayList<Topic>();
	private TopicAdapter adapter = new TopicAdapter();

	/** One forum topic as GetClassBBSByClassid gives it. */
	static class Topic {
		/**
		 * Field names match the JSON keys exactly, since Gson maps them by name.
		 */
		String ID;
		String Title;
		String Content;
		String Author;
		String AddTime;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bbs);
		initView();
		titleView.setText("班级论坛");
		doneBt.setVisibility(View.GONE);
		bbsListView = (ListView) findViewById(R.id.bbs_list);
		emptyView = (TextView) findViewById(R.id.bbs_empty);
		bbsListView.setAdapter(adapter);
		bbsListView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every return, so replies and deletions made in the topic show at once.
		load();
	}

	private void load() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("classid", ((LeBaoBeiApp) getApplication()).getClassid());
		params.addBodyParameter("num", "50");
		params.addBodyParameter("page", "1");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, MyConstant.GETBBSBYCLASSIDURL, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String result = responseInfo.result;
						// Cleared before parsing, so a reload never appends to the old topics.
						topics.clear();
						// Keeps only the text from the first "[" to the last "]", so an array
						// wrapped in an object still parses: {"d":[{...}]} becomes [{...}]. With
						// no "[" the list stays empty and the empty text shows.
						if (result.indexOf("[") != -1) {
							result = result.substring(result.indexOf("["), result.lastIndexOf("]") + 1);
							ArrayList<Topic> list = new Gson().fromJson(result,
									new TypeToken<ArrayList<Topic>>() {}.getType());
							topics.addAll(list);
						}
						emptyView.setText("暂无帖子");
						emptyView.setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// After a failure, topics keeps the last loaded entries, so the error text
						// shows only when nothing was loaded before.
						emptyView.setText("无法加载，请检查网络");
						emptyView.setVisibility(topics.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Topic topic = topics.get(position);
		Intent intent = new Intent(this, BbsItemActivity.class);
		intent.putExtra("parentid", topic.ID);
		intent.putExtra("title", topic.Title);
		intent.putExtra("addtime", topic.AddTime);
		intent.putExtra("content", topic.Content);
		startActivity(intent);
	}

	/**
	 * getItemId returns the position, since topic IDs are strings.
	 */
	private class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is filled again rather than inflated anew.
			if (convertView == null) {
				convertView = View.inflate(BbsActivity.this, R.layout.bbs_item_row, null);
			}
			Topic topic = topics.get(position);
			((TextView) convertView.findViewById(R.id.bbs_row_title)).setText(topic.Title);
			((TextView) convertView.findViewById(R.id.bbs_row_info)).setText(topic.Author + "  " + topic.AddTime);
			((TextView) convertView.findViewById(R.id.bbs_row_content)).setText(topic.Content);
			return convertView;
		}
	}
}
