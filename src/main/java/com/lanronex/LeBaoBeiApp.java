/*
 * Holds the process-wide state: the logged-in user's fields, three contact lists that screens fill
 * and read, a bitmap memory cache and the handle to the per-user database. onCreate sets up the
 * image loader, sizes the cache and registers BootReceiver for minute ticks. It then restores the
 * saved user from preferences and that user's database, so a start that skips login still has a
 * uid. The db field is opened by createDbUtil and closed by closeDbUtil, and callers check it for
 * null.
 */
package com.lanronex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.LoginInfo;
import com.lanronex.entrys.Teacher;
import com.lanronex.reciver.BootReceiver;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * The application: the logged-in user's data, the contact lists, a bitmap cache and the user's
 * database.
 */
public class LeBaoBeiApp extends Application {
	/** True until the first successful login. */
	public static boolean isFirstLogin = true;
	/** Whether a network is available (BootReceiver, NetManager). */
	public static boolean isConnet;
	/** Set when a send failed while the network was up. */
	public static boolean isOutSercive;
	/**
	 * Set in onCreate to the application itself, so code without a Context of its own can reach
	 * one.
	 */
	public static Context s_context;

	public DbUtils db;

	private String uid;
	private String uname;
	private String classid;
	private String comid;
	private String sex;
	private String classname;
	private String comName;
	private String imageUrl;
	private int hWidth;
	/** The user type sent with comments and posts: 1 is a teacher. */
	private int userflag = 1;

	private ArrayList<Teacher> teachers = new ArrayList<Teacher>();
	private ArrayList<Classmate> classmates = new ArrayList<Classmate>();
	private ArrayList<Friend> friends = new ArrayList<Friend>();
	private LruCache<String, Bitmap> mMemoryCache;

	@Override
	public void onCreate() {
		super.onCreate();
		s_context = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// One eighth of the heap the VM may use, in bytes; for example, a 256 MB limit gives a 32
		// MB cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Entries are weighed in bytes to match the byte-sized limit, so the least
				// recently used bitmaps are evicted once their pixel bytes pass it.
				return value.getByteCount();
			}
		};
		// ACTION_TIME_TICK reaches only receivers registered at run time.
		registerReceiver(new BootReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
		takeBackSavedUser();
	}

	/**
	 * The saved user, as WelcomeActivity.init finds it: a start that does not pass the welcome
	 * screen (BootReceiver starting BackgroundServices) runs as that user.
	 */
	private void takeBackSavedUser() {
		SharedPreferences preferences = getSharedPreferences("LoginActivity", MODE_PRIVATE);
		String username = preferences.getString("username", "");
		if (TextUtils.isEmpty(username)) {
			return;
		}
		// The preference keyed by the user name holds the saved id, which both names the database
		// folder under files and is the uid searched for.
		String saved = preferences.getString(username, "");
		try {
			LoginInfo info = DbUtils.create(getApplicationContext(), getFilesDir() + "/" + saved, "lbb")
					.findFirst(Selector.from(LoginInfo.class).where("uid", "=", saved));
			// With no matching row the fields stay null. hWidth and userflag are not restored here
			// either way.
			if (info != null) {
				classid = info.getClassid();
				comid = info.getComid();
				imageUrl = info.getImageurl();
				sex = info.getSex();
				uid = info.getUid();
				uname = info.getUname();
				classname = info.getClassname();
				comName = info.getComName();
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/** Opens the user's database (files/uid/lbb). */
	public void createDbUtil() {
		// Built from the current uid, so it must follow setUid or takeBackSavedUser; each uid gets
		// its own database folder.
		db = DbUtils.create(getApplicationContext(), getFilesDir() + "/" + uid, "lbb");
	}

	public void closeDbUtil() {
		if (db != null) {
			// Set to null so that callers such as TableActivity.changeCount can tell the database
			// is closed.
			db.close();
			db = null;
		}
	}

	public LruCache<String, Bitmap> getmMemoryCache() {
		return mMemoryCache;
	}

	public ArrayList<Teacher> getTeachers() {
		return teachers;
	}

	public ArrayList<Classmate> getClassmates() {
		return classmates;
	}

	public ArrayList<Friend> getFriends() {
		return friends;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getComid() {
		return comid;
	}

	public void setComid(String comid) {
		this.comid = comid;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}

	public String getComName() {
		return comName;
	}

	public void setComName(String comName) {
		this.comName = comName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int gethWidth() {
		return hWidth;
	}

	public void sethWidth(int hWidth) {
		this.hWidth = hWidth;
	}

	public int getUserflag() {
		return userflag;
	}
}
