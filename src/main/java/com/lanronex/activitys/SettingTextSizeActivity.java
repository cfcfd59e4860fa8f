/*
 * Settings screen for chat text size, stored as 12, 16 or 20 under "textsize" in the "chatSetting"
 * preferences. On open it checks the button that matches the stored value. Each later choice is
 * written at once. Back, from the button or the key, finishes with a slide animation.
 */
package com.lanronex.activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanronex.appteacher.R;

/**
 * 聊天字体大小
 */
public class SettingTextSizeActivity extends Activity {
	
	private RadioGroup group;
	private RadioButton textSizeBig, textSizeNormal, TextSizeSmale;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_me_setings_textsize);
		
		group = (RadioGroup) findViewById(R.id.setting_group);
		textSizeBig = (RadioButton) findViewById(R.id.textsizeBig);
		textSizeNormal = (RadioButton) findViewById(R.id.textsizenormal);
		TextSizeSmale = (RadioButton) findViewById(R.id.textsizelittle);
		
		SharedPreferences preferences = getSharedPreferences("chatSetting", MODE_PRIVATE);
		// 16 is used when nothing is stored yet; a stored value other than 12, 16 or 20 leaves
		// every button unchecked.
		int textsize = preferences.getInt("textsize", 16);
		
		switch (textsize) {
		case 12:
			TextSizeSmale.setChecked(true);
			break;
		case 16:
			textSizeNormal.setChecked(true);
			break;
		case 20:
			textSizeBig.setChecked(true);
			break;
		default:
			break;
		}
		
		// Added after the initial setChecked, so showing the stored value does not write it again.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.textsizeBig:
					writePreaference(20);
					
					break;
				case R.id.textsizenormal:
					writePreaference(16);
					break;
				case R.id.textsizelittle:
					writePreaference(12);
					break;
				
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * 保存设置
	 */
	private void writePreaference(int textsize) {
		SharedPreferences preferences = getSharedPreferences("chatSetting", MODE_APPEND);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("textsize", textsize);
		// commit writes synchronously, so the value is saved before the method returns.
		editor.commit();
	}
	
	/**
	 * 通用方法--------------------------------------------------------------Start
	 * ----------------------------------------------------------------------
	 */
	/**
	 * 返回
	 */
	public void back(View v) {
		stopActivity();
	}
	
	/**
	 * 回到主界面-----backKey
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide transition, then still passes the key to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void stopActivity() {
		finish();
		overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
	}
	
	/**
	 * 通用方法--------------------------------------------------------------End
	 * ----------------------------------------------------------------------
	 */
	
}
