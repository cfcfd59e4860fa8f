/*
 * Settings screen that ties five rows to actions: opening the text-size screen, confirming and
 * then wiping cached image folders or the per-user chat tables, editing sound and vibration flags
 * kept in the "settings" preferences, and checking the installed version name against one fetched
 * over HTTP. The tone dialog and the new-version dialog are built once in onCreate and reused,
 * while each clear confirmation is built fresh on every click. The version check replies
 * asynchronously and hands a mismatch to the Handler, which shows the prebuilt version dialog. The
 * back key and the back button both finish with a slide-out animation.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.OutlineRecord;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

public class MySettings extends Activity implements View.OnClickListener{
	private TextView settingTextSize;
	private TextView clearcache;
	private TextView clearchatrecord;
	private TextView checkVersion;
	private TextView settingWarningtone;
	private TextView versionDialogContent;
	/**
	 * Holds the latest clear-confirmation dialog; each showDialog call replaces it.
	 */
	private Dialog dialog;
	private Dialog warningtonedialog;
	private Dialog newVersionDialog;
	/**
	 * Serves both as the Handler message code and as the onCreateDialog id of the new-version
	 * dialog.
	 */
	public static final int HaveNewVersion=1;
	/**
	 * Read by the tone dialog's Cancel button; first assigned in setDialogView, so it is set once
	 * onCreate has built that dialog.
	 */
	private SharedPreferences preferences;
	/**
	 * Both check boxes are created in setDialogView and live as long as the reused tone dialog.
	 */
	private CheckBox sound;
	private CheckBox shake;
	private DbUtils db;
	/**
	 * Shows the prebuilt version dialog on request and skips it while it is already visible, so
	 * repeated checks do not stack it.
	 */
	Handler handler=new Handler(){
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HaveNewVersion:
				if (newVersionDialog!=null&&!newVersionDialog.isShowing()) {
					newVersionDialog.show();
				}
				
				break;

			}
		};
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_me_setings);
		LeBaoBeiApp app=(LeBaoBeiApp) getApplication();
		// Chat data sits in a database named lbb under a folder named after the user id, so
		// clearing history touches only that user's data.
		db = DbUtils.create(getApplicationContext(), getFilesDir() + "/" + app.getUid(), "lbb");
		settingTextSize=(TextView) findViewById(R.id.setting_textsize);
		clearchatrecord=(TextView) findViewById(R.id.setting_clearchatrecord);
		clearcache=(TextView) findViewById(R.id.setting_clearcache);
		settingWarningtone=(TextView) findViewById(R.id.warningtone);
		checkVersion=(TextView) findViewById(R.id.checkversion);
		checkVersion.setOnClickListener(this);
		settingWarningtone.setOnClickListener(this);
		// Both dialogs are built once here.
		warningtonedialog=onCreateDialog(0);
		// onCreateDialog is called directly rather than through the Activity's managed dialogs, so
		// these two references are what onClick shows and dismisses.
		newVersionDialog=onCreateDialog(HaveNewVersion);
		clearchatrecord.setOnClickListener(this);
		clearcache.setOnClickListener(this);
		settingTextSize.setOnClickListener(this);
	}
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null ;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("消息提示音") 
		     .setView(setDialogView()) 
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				// OK saves both flags; commit writes synchronously, so the stored
		    				// values are in place before the dialog closes.
		    				preferences=getSharedPreferences("settings", Context.MODE_APPEND);
		    				SharedPreferences.Editor editor = preferences.edit();
		    				editor.putBoolean("issound", sound.isChecked());
		    				editor.putBoolean("isshake", shake.isChecked());
		    				editor.commit();
		    				
		    			}
		    		});
		    		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				// Cancel drops unsaved toggles by reloading the stored flags, so the
		    				// reused dialog reopens with saved values; a missing key reads as
		    				// false.
		    				sound.setChecked(preferences.getBoolean("issound", false));
	    				shake.setChecked(preferences.getBoolean("isshake", false));
	    				warningtonedialog.dismiss();
		    			}
		    		});
		    dialog = builder.create
		     (); 
		    break;
		case HaveNewVersion:
			// Both buttons of this dialog route to this Activity's onClick, which only dismisses
			// it.
			dialog=new Dialog(this,R.style.Translucent_NoTitle);
			View v = View.inflate(getApplicationContext(), R.layout.dialog_version, null);
			versionDialogContent=(TextView) v.findViewById(R.id.dialog_version_content);
			Button pButton = (Button) v.findViewById(R.id.dialog_version_positivebt);
			Button nButton = (Button) v.findViewById(R.id.dialog_version_negativebt);
			pButton.setOnClickListener(this);
			nButton.setOnClickListener(this);
			dialog.setContentView(v);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		return dialog;
	}
	private View setDialogView()
	{	
		// Fills fresh check boxes from the saved flags; it runs once, while onCreate builds the
		// tone dialog.
		preferences=getSharedPreferences("settings", Context.MODE_PRIVATE);
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		sound = new CheckBox(this);
		sound.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		sound.setText("声音");
		sound.setTextColor(Color.WHITE);
		sound.setChecked(preferences.getBoolean("issound", false));
		layout.addView(sound);
		shake = new CheckBox(this);
		shake.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shake.setText("震动");
		shake.setTextColor(Color.WHITE);
		shake.setChecked(preferences.getBoolean("isshake", false));
		layout.addView(shake);
		return layout;
	}
	
	public void back(View v){
		
		stopActivity();
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			
			stopActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	private void stopActivity(){
		finish();
		overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.setting_textsize) {
			setTextSize();
		}
		if (v.getId()==R.id.setting_clearcache) {
			showDialog("删除缓存记录", "将删除已下载的照片和动态数据，请确认", 0);
		}
		if (v.getId()==R.id.setting_clearchatrecord) {
			showDialog("删除聊天记录", "将删除您的聊天记录，请确认", 1);
		}
		if (v.getId()==R.id.warningtone) {
			warningtonedialog.show();
		}
		if (v.getId()==R.id.checkversion) {
			checkVersion();
		}
		if (v.getId()==R.id.dialog_version_positivebt) {
			newVersionDialog.dismiss();
		}
		if (v.getId()==R.id.dialog_version_negativebt) {
			newVersionDialog.dismiss();
		}
	}
	private void checkVersion(){
		// 5000 ms timeout; on failure the only outcome is a network-error toast.
		HttpUtils utils=new HttpUtils(5000);
		utils.send(HttpRequest.HttpMethod.GET, "http://api.example/LBBService.asmx/GetVersion",new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result = responseInfo.result;
				// The version name is the text of the root element: after the '>' that ends its start tag
				String textAndEndTag=result.substring(result.lastIndexOf(">", result.lastIndexOf("<"))+1);
				// For example, "<string>2.1</string>" yields "2.1"; a reply without tags is the name itself.
				String versionName=textAndEndTag.split("<")[0];
				try {
					// Names are compared by exact string equality, so any difference, for example
					// 2.1 installed against 2.10 fetched, opens the new-version dialog.
					PackageInfo info=getPackageManager().getPackageInfo(getPackageName(), 0);
					String v=info.versionName;
					if (v.equals(versionName)) {
						Toast.makeText(getApplicationContext(), "当前版本为最新版本", Toast.LENGTH_SHORT).show();
					}
					else{
						handler.sendEmptyMessage(HaveNewVersion);
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	private void setTextSize(){
		Intent intent=new Intent(this,SettingTextSizeActivity.class);
		startActivity(intent);
	}
	private void clearChatRecord(){
		try {
			// Empties the three tables in order; a DbException stops at the failing table, leaving
			// later tables untouched, and is only printed, so the caller's toast still appears.
			db.deleteAll(Chat.class);
			db.deleteAll(ChatHistory.class);
			db.deleteAll(OutlineRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	private void clearCache(){
		// Removes the photo and portrait image folders together with their contents.
		File file=new File("mnt/sdcard/lebaobei/img/photo");
		File filep=new File("mnt/sdcard/lebaobei/img/portrait");
		DeleteFile(file);
		DeleteFile(filep);
	}
	/**
	 * Deletes depth-first: a plain file directly, a directory after all its children; a path that
	 * does not exist is ignored, and delete results are not checked.
	 */
	public void DeleteFile(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				// listFiles returns null when the directory cannot be read, which is handled like
				// an empty directory.
				if (files == null || files.length == 0) {
					file.delete();
				} else {
					for (File f : files) {
						this.DeleteFile(f);
					}
					// The directory is deleted only after its children, since a non-empty
					// directory cannot be deleted.
					file.delete();
				}
			}
		}
	}
	/**
	 * flag 0 clears the image cache and flag 1 clears chat records; Cancel only closes the dialog.
	 */
	private void showDialog(String title,String message,final int flag){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("清除", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (flag==0) {
							clearCache();
							Toast.makeText(getApplicationContext(), "缓存已清空", Toast.LENGTH_SHORT).show();
						}
						if (flag==1) {
							clearChatRecord();
							Toast.makeText(getApplicationContext(), "记录已删除", Toast.LENGTH_SHORT).show();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
	    dialog  = builder.create();
		dialog.show();
	}
}
