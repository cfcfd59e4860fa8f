/*
 * Recipient picker for a notice. It turns the application's classmate list into checkable entries
 * and shows each with a portrait read from a local directory. The adapter reads and writes each
 * entry's checked flag, and sendNotice joins the checked names and ids into comma lists. It
 * returns them with result 2, or result 1 for a class-wide notice, to the activity that opened it.
 */
package com.lanronex.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.customer.CircleImageView;
import com.lanronex.entrys.CheckEntry;
import com.lanronex.entrys.Classmate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;

/**
 * 通知发送类型
 */
public class SendNoticeTypeActivity extends BaseActivity {

	/**
	 * Index i here is list row i; each entry's checked flag is the only record of the selection.
	 */
	private ArrayList<CheckEntry> lists = new ArrayList<CheckEntry>();
	private ListView listView;
	private MyAdapter adapter;
	private String nameList;
	private String idList;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.layout_index_notice_sendnoticetype);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new SimpleBitmapDisplayer()).build();

		initView();
		doneBt.setVisibility(View.GONE);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initView() {
		listView = (ListView) findViewById(R.id.sendnoticetype_classlist);

		LeBaoBeiApp app = ((LeBaoBeiApp) getApplication());
		// With no classmates the list stays empty and only the class-wide option is useful.
		if (app.getClassmates().size() > 0)
			for (Classmate classmate : app.getClassmates()) {

				CheckEntry entry = new CheckEntry();
				entry.setId(classmate.getUid());
				entry.setName(classmate.getBabyname());
				// Stores a local file path instead of the network URL; the image loader later
				// reads it with the file scheme.
				entry.setImageurl(getLocalUrl(classmate.getImageurl()));
				entry.setIschecked(false);
				lists.add(entry);
			}
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		super.initView();
	}

	/**
	 * 获取网络头像的本地路径
	 */
	private String getLocalUrl(String imageurl) {
		// Ensures the directory exists, then keeps only the text after the last "/": "a/b/p12.jpg"
		// gives "mnt/sdcard/lebaobei/img/portrait/p12.jpg", and a name with no "/" is kept whole.
		File f = new File("mnt/sdcard/lebaobei/img/portrait");
		if (!f.exists()) {
			f.mkdirs();
		}
		Log.i(getClass().getSimpleName(), "mnt/sdcard/lebaobei/img/portrait/"
				+ imageurl.substring(imageurl.lastIndexOf("/") + 1));
		return "mnt/sdcard/lebaobei/img/portrait/"
				+ imageurl.substring(imageurl.lastIndexOf("/") + 1);
	}

	/**
	 * 获取所选择的发送人的String
	 */
	public String getNameList() {
		// Checked entries A and C give "A,"+"C," and then "A,C" after the last comma is dropped;
		// none checked gives "".
		StringBuffer namelist = new StringBuffer();
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).isIschecked()) {
				namelist.append(lists.get(i).getName());
				namelist.append(",");
			}
		}
		if (namelist.length() != 0)
			namelist.deleteCharAt(namelist.length() - 1);
		Log.i(getClass().getSimpleName(), "namelist:" + namelist.toString());
		return namelist.toString();
	}

	/**
	 * 获取所选择的发送人的id String
	 */
	private String getIdList() {
		// Walks the list in the same order as getNameList, so the nth id matches the nth name.
		StringBuffer idlist = new StringBuffer();
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).isIschecked()) {
				idlist.append(lists.get(i).getId());
				idlist.append(",");
			}
		}
		if (idlist.length() != 0)
			idlist.deleteCharAt(idlist.length() - 1);
		Log.i(getClass().getSimpleName(), "idlist:" + idlist.toString());
		return idlist.toString();
	}

	/**
	 * 发通知----返回
	 */
	public void sendNotice(View v) {
		nameList = getNameList();
		idList = getIdList();
		// Counted before the empty check; "" would split to a single element, but that case is
		// caught first.
		int count = nameList.split(",").length;
		if (TextUtils.isEmpty(nameList) && TextUtils.isEmpty(idList))
			Toast.makeText(getApplicationContext(), "还没选择要发送的人呀",
					Toast.LENGTH_SHORT).show();
		else if (count <= 100) {
			Intent intent = new Intent();
			intent.putExtra("namelist", nameList);
			intent.putExtra("idList", idList);
			// Code 2 is what the sending screen reads as "send to selected recipients".
			setResult(2, intent);
			finish();
		} else
			Toast.makeText(getApplicationContext(), "一次发送过多，请重新选择",
					Toast.LENGTH_SHORT).show();

	}

	/**
	 * 发班级通知----返回
	 */
	public void sendClassNotice(View v) {
		// Code 1 makes the sending screen send a class-wide notice; no extras are needed.
		setResult(1);
		finish();
	}

	class MyAdapter extends BaseAdapter {

		public int getCount() {
			return lists.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;
			// A new row view is inflated only when none is recycled; the portrait is made square
			// at the app's gethWidth() once, at inflation.
			if (convertView == null) {
				convertView = View
						.inflate(
								getApplication(),
								R.layout.layout_index_notice_sendnoticetype_listitem,
								null);
				holder = new ViewHolder();
				holder.portrite = (CircleImageView) convertView
						.findViewById(R.id.sendnoticetype_portrite);
				holder.name = (TextView) convertView
						.findViewById(R.id.sendnoticetype_name);
				holder.check = (CheckBox) convertView
						.findViewById(R.id.sendnoticetype_checkbox);

				LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.portrite
						.getLayoutParams();
				params.width = app.gethWidth();
				params.height = app.gethWidth();
				holder.portrite.setLayoutParams(params);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled rows keep their old checkbox state, so it is reset from the entry on every
			// bind.
			holder.check.setChecked(lists.get(position).isIschecked());

			// The listener is replaced on each bind so it captures this row's position, not the
			// position the view was first built for.
			holder.check.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (v.getId() == R.id.sendnoticetype_checkbox) {
						lists.get(position).setIschecked(
								((CompoundButton) v).isChecked());
					}
				}
			});

			holder.name.setText(lists.get(position).getName());
			ImageLoader.getInstance().displayImage(
					ImageDownloader.Scheme.FILE.wrap(lists.get(position)
							.getImageurl()), holder.portrite, options);

			return convertView;
		}

		class ViewHolder {
			public CircleImageView portrite;
			public TextView name;
			public CheckBox check;
		}

	}
}
