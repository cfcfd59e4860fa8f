/*
 * Shows one child's name, portrait and today's attendance state. The name, id and portrait URL
 * come from the intent extras, and the state from the rows CheckRollDB returns. The loop keeps the
 * state of the last row whose classmate uid equals the id; if no row matches, the default
 * no-record text stays.
 */
package com.lanronex.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanronex.BaseActivity;
import com.lanronex.appteacher.R;
import com.lanronex.db.CheckRollDB;
import com.lanronex.entrys.CheckRollEntry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One child's roll-call of today, as CheckRollActivity stored it in CheckRollDB.
 */
public class AttendanceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attendance);
		initView();
		doneBt.setVisibility(View.GONE);
		String name = getIntent().getStringExtra("name");
		String id = getIntent().getStringExtra("id");
		titleView.setText(name);
		((TextView) findViewById(R.id.attendance_name)).setText(name);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"),
				(ImageView) findViewById(R.id.attendance_portrait), options);
		String state = "今日暂无考勤记录";
		for (CheckRollEntry entry : new CheckRollDB(getApplication()).queryCheckRoll()) {
			if (entry.getClassmate().getUid().equals(id)) {
				// Checked wins over leave: a checked row shows the arrival or departure time by
				// its sign, a leave row the leave note, and any other row the not-arrived text.
				if (entry.isChecked()) {
					state = (entry.getSign() == CheckRollEntry.CHECKIN ? "入园时间 " : "离园时间 ")
							+ entry.getDaytime();
				} else if (entry.isQingjiachecked()) {
					state = "请假：" + (entry.getContent() == null ? "" : entry.getContent());
				} else {
					state = "未入园";
				}
				// Marks a recorded arrival, departure or leave that has not been uploaded yet.
				if ((entry.isChecked() || entry.isQingjiachecked()) && !entry.isUploadCheckIn()) {
					state += "（未提交）";
				}
			}
		}
		((TextView) findViewById(R.id.attendance_state)).setText(state);
	}
}
