/*
 * Runs the app's long-lived background service: it keeps the socket session alive with a heartbeat
 * every minute, polls the server every five minutes for offline chats and friend requests, and
 * turns incoming socket replies into chat broadcasts or status-bar notifications. Socket replies
 * arrive through a permission-guarded broadcast receiver and are funnelled into one Handler, which
 * also receives poll results from PushUtil and contact lists from ContactUtils. Messages not shown
 * in an open chat are grouped per contact in outlist and saved to a per-user database. lastInfo
 * holds the text for the next notification, so it must be set before createInform runs.
 */
package com.lanronex.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.activitys.ChatActivity;
import com.lanronex.activitys.WelcomeActivity;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.socket.NetManager;
import com.lanronex.socket.SocketThreadManager;
import com.lanronex.utils.ChatUtils;
import com.lanronex.utils.ContactUtils;
import com.lanronex.utils.PushUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BackgroundServices extends Service {

	// 0-1000消息区,为了兼容bc这里也定义四千多的消息id
	private static final int RECIEVEMESSAGE = 0x1000;// 服务收到返回值
	private static final int NOTIFY_1 = 0x1001;// 通知ID
	private static final int RECIEVENEWMESSAGE = 0x1010;// 通知打开activity
	private static final int PULLEND = 0x1011;// 拉取数据库完成
	public static final int PULLSUCCESS = 0x1012;// 拉取离线记录到
	public static final int PULLFAIL = 0x1013;// 拉取失败
	public static final int PULLNOTHING = 0x1014;// 拉取时没有东西
	private HashMap<String, ArrayList<OutlineRecord>> outlist;
	private String lastInfo;
	public final static String NEWMESSAGE = "com.lanronex.services.youhavenewmessage";
	private DbUtils db;
	LeBaoBeiApp app;
	public static Context context;
	/**
	 * Static so that a later start of the service cancels the timer started by an earlier one and
	 * only one heartbeat schedule runs.
	 */
	private static Timer heartTimer;
	private Timer chatTimer;

	public static void sendHeartPackage(final String uid, final String uname,
			final Handler handler) {
		if (heartTimer != null) {
			heartTimer.cancel();
		}
		heartTimer = new Timer();
		TimerTask sendHeartTask = new TimerTask() {
			@Override
			public void run() {
				Log.i("BackgroundServices", "心跳包发送一次");
				String loginString = "sid:" + uid + "sn:" + uname
						+ "rid:110rn:服务器" + "c:logintoken:" + "type:";
				SocketThreadManager.sharedInstance().sendMsg(
						loginString.getBytes(), handler);
			}
		};

		// The first heartbeat goes out after 1 s, then one every 60000 ms, which is once a minute.
		heartTimer.schedule(sendHeartTask, 1000, 60000);
	}

	/**
	 * 定时拉取离线记录
	 */
	private void pullOutLine() {
		try {
			db.createTableIfNotExist(OutlineRecord.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		chatTimer = new Timer();
		TimerTask pullOutLineRecordTask = new TimerTask() {
			@Override
			public void run() {
				Log.i("BackgroundServices", "拉取离线聊天内容");
				// Both calls get the Handler and the database, so their results come back as
				// PULLSUCCESS, PULLNOTHING or PULLFAIL messages.
				PushUtil.getSlms(app.getUid(), handler, db);
				PushUtil.getFriendRequest(app.getUid(), handler, db);
			}
		};
		// The first poll runs after 1 s, then one every 300000 ms, which is every five minutes.
		chatTimer.schedule(pullOutLineRecordTask, 1000, 300000);
	}

	/**
	 * Created while the service is being constructed, so it is bound to that thread's looper.
	 * Every path below runs there, including work handed over by the receiver and the timer
	 * threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int type = msg.what;
			ArrayList<OutlineRecord> outline;
			switch (type) {
			case 0:
				print("发送失败");
				break;
			case 1:
				print(msg.obj.toString());
				break;
			case RECIEVEMESSAGE:
				String recieve = (String) msg.obj;
				handleRecieveMessage(recieve);
				break;
			case RECIEVENEWMESSAGE:
				if (!isTopActivity(context.getPackageName())) {
					createInform();
				} else {
					Intent intent = new Intent();
					intent.setAction(NEWMESSAGE);
					sendBroadcast(intent);
				}
				break;
			case PULLSUCCESS:
				// The rest of this case reads entries from this list and expects it to be
				// non-empty.
				outline = msg.getData().getParcelableArrayList("chats");

				// 统计离线消息来自哪些联系人
				ArrayList<String> rids = new ArrayList<String>();
				for (OutlineRecord o : outline) {
					if (rids.size() == 0) {
						rids.add(o.getRId());
					}
					for (int i = 0; i < rids.size(); i++) {
						if (!o.getRId().equals(rids.get(i))) {
							rids.add(o.getRId());
							break;
						}
					}
				}

				if (!isTopActivity(context.getPackageName())) {
					// The notification text comes from the last record in the batch, while a
					// single-contact notification opens a chat with the first record's contact.
					setLastInfo(outline.get(outline.size() - 1));
					if (rids.size() <= 1) {
						createInform(outline.get(0).getRId(), outline.get(0)
								.getRName());
					} else {
						createInform();
					}
				} else {
					// When the app is in the foreground but ChatActivity is not on top, nothing is
					// sent; the records are not used any further here.
					if (ChatActivity.isTopActivity) {
						if (rids.contains(ChatActivity.rid)) {
							ArrayList<OutlineRecord> chats = new ArrayList<OutlineRecord>();
							for (OutlineRecord o : outline) {
								if (o.getRId().equals(ChatActivity.rid)) {
									chats.add(o);
								}
							}
							Intent intent = new Intent();
							intent.setAction(NEWMESSAGE);
							intent.putParcelableArrayListExtra("chats", chats);
							sendBroadcast(intent);
						} else{
							Intent intent = new Intent();
							intent.setAction(NEWMESSAGE);
							sendBroadcast(intent);
						}
					}
				}
				break;
			case PULLNOTHING:
				break;
			case ContactUtils.GETCONTACT_SUCCESS:
				if (msg.obj != null) {
					final ArrayList<Friend> friends = (ArrayList<Friend>) msg.obj;
					// The database write runs on a new thread so that the Handler's thread is not
					// blocked; the database is created lazily if the app has not opened it yet.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								if (app.db == null) {
									app.createDbUtil();
								}
								app.db.saveOrUpdateAll(friends);
							} catch (DbException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				break;
			default:
				break;
			}
		}
	};

	protected void handleRecieveMessage(String recieve) {
		// "send: ok" is the server's acknowledgement of a sent message or a heartbeat. Any other
		// text is parsed as an incoming chat.
		if (recieve.equals("send: ok")) {
			// 发送信息成功后返回一个通知，这里做处理
			if (ChatActivity.isTopActivity) {
				Intent i = new Intent(ChatActivity.class.getName()
						+ "send_success");
				sendBroadcast(i);
				print("发送信息成功，发送广播");
			}
			print("登陆成功，或心跳连接正常");
		} else {
			OutlineRecord chat = ChatUtils.ParseRecieveMessage(recieve,
					app.getUid());// 进入这个方法说明是收到信息了
			// A chat for the conversation that is currently open goes straight to ChatActivity and
			// is neither stored nor notified. Everything else takes the offline path.
			if (chat != null && chat.getRId().equals(ChatActivity.rid)
					&& ChatActivity.isTopActivity) {
				Intent intent = new Intent();
				intent.setAction(ChatActivity.class.getName());
				intent.putExtra("chat", chat);
				sendBroadcast(intent);
			} else {
				addOutlistMessage(recieve, chat);

			}
		}
	}

	/**
	 * 添加到离线记录
	 */
	private void addOutlistMessage(String recieve, OutlineRecord chat) {
		if (chat == null) {
			return;
		}
		// 是否是添加信息，如果是将最新联系人下载下来

		if (chat.getType() == 5) {
			new Thread(new Runnable() {

				@Override
				public void run() {// 请求最新的信息
					String url = "http://service.example/LBBService.asmx/GetUserrelation?uid="
							+ app.getUid();
					ContactUtils.RequestContact(url, handler);
				}
			}).start();
		}
		// outlist maps a contact's rid to that contact's records in arrival order, creating the
		// list on the first message.
		if (outlist.get(chat.getRId()) != null) {
			outlist.get(chat.getRId()).add(chat);
		} else {
			ArrayList<OutlineRecord> chats = new ArrayList<OutlineRecord>();
			chats.add(chat);
			outlist.put(chat.getRId(), chats);
		}
		setLastInfo(chat);
		try {
			db.save(chat);
		} catch (DbException e) {
			e.printStackTrace();
		}
		// Sent as a message rather than called directly, so the foreground check and the
		// notification run after this method returns.
		handler.sendEmptyMessage(RECIEVENEWMESSAGE);// 通知打开activity

	}

	private void print(String message) {
		Log.i("BackgroundServices", message);
	}

	/**
	 * 广播接受
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "response" extra is forwarded. Re-posting it as RECIEVEMESSAGE moves
			// parsing from the receiver callback onto the Handler's queue.
			String value = intent.getStringExtra("response");
			Message msg = handler.obtainMessage();
			msg.what = RECIEVEMESSAGE;
			msg.obj = value;
			handler.sendMessage(msg);
		}
	};

	public void onCreate() {
		app = (LeBaoBeiApp) getApplication();
		// Each uid gets its own database file under the app's files directory, so pullOutLine must
		// run after this assignment.
		db = DbUtils.create(getApplicationContext(), getFilesDir() + "/"
				+ app.getUid(), "lbb");
		new Thread() {
			public void run() {
				// Network and socket setup run on a separate thread, away from the thread that
				// calls onCreate.
				NetManager.instance().init(getApplicationContext());
				SocketThreadManager.sharedInstance();
				super.run();
			};
		}.start();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanronex.socket.BC");
		// Only senders that hold the app's ".permission.SOCKET" permission can deliver the socket
		// broadcasts.
		registerReceiver(receiver, filter, getPackageName() + ".permission.SOCKET", null);
		context = getApplicationContext();
		outlist = new HashMap<String, ArrayList<OutlineRecord>>();
		pullOutLine();
		super.onCreate();
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The heartbeat is started or restarted on every start command, but only once both uid and
		// uname are known.
		if (app.getUid() != null && app.getUname() != null) {
			sendHeartPackage(app.getUid(), app.getUname(), handler);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void createInform() {
		createInform(null, null);
	}

	public void createInform(String rid, String rn) {
		Intent intent = new Intent();
		// Chat details are used only when isFirstLogin is false and both rid and rn are present.
		// Any other case opens WelcomeActivity.
		if (LeBaoBeiApp.isFirstLogin == false) {
			if (rid != null && rn != null) {
				intent.setClass(getApplicationContext(), ChatActivity.class);
				intent.putExtra("rid", rid);
				intent.putExtra("rn", rn);
			} else {
				intent.setClass(getApplicationContext(), WelcomeActivity.class);
			}
		} else {
			intent.setClass(getApplicationContext(), WelcomeActivity.class);
		}

		PendingIntent pendingIntent = PendingIntent.getActivity(
				getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = new Notification();
		SharedPreferences sp = getSharedPreferences("settings",
				Context.MODE_PRIVATE);
		// Sound and vibration are on unless the "settings" preferences hold an explicit false.
		if (sp.getBoolean("issound", true)) {
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		if (sp.getBoolean("isshake", true)) {
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}
		n.icon = R.drawable.ic_launcher;
		n.tickerText = "一条新消息";
		n.when = System.currentTimeMillis();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.setLatestEventInfo(getApplicationContext(), "一条新信息", lastInfo,
				pendingIntent);
		// The fixed id NOTIFY_1 makes each new notification replace the previous one instead of
		// stacking.
		nm.notify(NOTIFY_1, n);
	}

	@Override
	public void onDestroy() {
		print("服务已销毁");
		unregisterReceiver(receiver);
		chatTimer.cancel();
		super.onDestroy();
	}

	/**
	 * 设置最后信息
	 * 
	 * @param lastest
	 */
	private void setLastInfo(OutlineRecord lastest) {
		// Only type 0 shows the message content; types 1 to 4 show a fixed label. Any other type,
		// such as a type 5 record from addOutlistMessage, leaves the previous lastInfo unchanged.
		switch (lastest.getType()) {
		case 0:
			lastInfo = (lastest.getContent());
			break;
		case 1:
			lastInfo = "图片";
			break;
		case 2:
			lastInfo = "录音";
			break;
		case 3:
			lastInfo = "通知";
			break;
		case 4:
			lastInfo = "验证消息";
			break;
		default:
			break;
		}
	}

	/**
	 * 检查包名是否位于最前台
	 * 
	 * @param packageName
	 */
	private boolean isTopActivity(String packageName) {
		boolean isTop = false;
		ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
				.getSystemService(ACTIVITY_SERVICE);
		
		List<RunningAppProcessInfo> appProcesses = mActivityManager.getRunningAppProcesses();
		if (appProcesses.size() != 0) {
			for (RunningAppProcessInfo appProcess : appProcesses) {
				// The app counts as on top only when a process whose name equals the package name
				// has foreground importance.
				if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& (appProcess.processName.equals(packageName))) {
					isTop = true;
					print("actiity 处于前台");
					break;
				}
			}
		}
		return isTop;
	}
}
