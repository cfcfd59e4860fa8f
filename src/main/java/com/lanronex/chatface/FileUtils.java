/*
 * Loads the face asset as a list of its lines, decoded as GBK and kept in file order.
 */
package com.lanronex.chatface;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

	/**
	 * 将表情从文件中读出来
	 * @return 表情替换标志表
	 */
	public static List<String> getFaceFile(Context c){
		
		try {
			List<String> faces = new ArrayList<String>();
			//打开Assets下的表情配置文件，用gbk还原
			InputStream in = c.getResources().getAssets().open("face");
			BufferedReader br = new BufferedReader(new InputStreamReader(in,"GBK"));
			String s;
			while((s=br.readLine())!=null){
				faces.add(s);
			}
			return faces;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, so callers get null rather than a partial list when
		// opening or reading fails.
		return null;
	}
}
