/*
 * Shows a page of users the current user can add as friends and sends a friend request for the
 * tapped row. initView fetches page 1 with 20 entries over HTTP. The JSON array cut out of the
 * response is parsed into Friend objects and handed to the main-thread handler, which swaps the
 * list the adapter reads. Tapping a row's button shows the progress dialog and sends an addNotice
 * text through the shared socket manager on a background thread. ADDSUCCESS and ADDFAIL messages
 * reaching the handler dismiss the dialog and show a toast.
 */
package com.lanronex.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.customer.CircleImageView;
import com.lanronex.entrys.Friend;
import com.lanronex.socket.SocketThreadManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AddFriendActivity extends BaseActivity {
	private ListView friendlistView;
	private ArrayList<Friend> friendlist;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private ProgressDialog pd;
	private int page;
	private FriendsListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView runs before initImageLoader and initView so the views looked up there
		// exist.
		setContentView(R.layout.addfriend_layout);
		super.onCreate(savedInstanceState);
		initImageLoader();
		initView();
		titleView.setText("添加好友");
		doneBt.setVisibility(View.GONE);
		
		// Called directly, not through showDialog, only to create pd before any tap or handler
		// message can use it; the dialog is not shown here.
		onCreateDialog(0);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		pd=new ProgressDialog(this);
		pd.setMessage("请求处理中。。。");
		return pd;
	}
	@Override
	protected void initView() {
		super.initView();
		friendlistView=(ListView) findViewById(R.id.addfriend_friendslist);
		friendlist=new ArrayList<Friend>();
		adapter=new FriendsListAdapter();
		friendlistView.setAdapter(adapter);
		page=1;
		getFriendList(CMODE_FIRST,CMODE_FAIL);
	
		
	}

	/**
	 * 初始化ImageLoader设置
	 */
	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	/**
	 * 获取好友列表
	 */
	private void getFriendList(final int success,final int fail){
		LeBaoBeiApp application=(LeBaoBeiApp) getApplication();
		// The argument is the connection timeout in milliseconds: 300*1000 = 300 000, i.e. five
		// minutes.
		HttpUtils http=new HttpUtils(300*1000);
		// Only page 1 is ever requested, since page is set once in initView; num=20 caps the rows
		// returned.
		String url="http://api.example/LBBService.asmx/GetUser?uid="+application.getUid()+"&page="+page+"&num=20";
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				handler.sendEmptyMessage(fail);
				
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String result=responseInfo.result;
				// A response without '[' sends no message, so the list stays as it was. Otherwise
				// the text from the first '[' to the last ']' inclusive is kept, e.g. a body of
				// <string>[{...}]</string> becomes [{...}], the JSON array Gson parses.
				if(result.contains("[")){
					result=result.substring(result.indexOf("["), result.lastIndexOf("]")+1);
					Type type=new TypeToken<ArrayList<Friend>>(){}.getType();
					  Gson gson=new Gson();
					  // The parsed list travels as msg.obj, and handleMessage applies it on the
					  // thread the handler was created on, the main thread, where the adapter may
					  // be touched.
					  Message msg=Message.obtain(handler);
					  msg.what=success;
					  msg.obj=gson.fromJson(result, type);
					  handler.sendMessage(msg);
				}
				
			}
		});
	}
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CMODE_FIRST:
				// Replaces the field the adapter reads instead of adding to it, so getCount and
				// getView see the new rows after the notify.
				friendlist=(ArrayList<Friend>) msg.obj;
				adapter.notifyDataSetChanged();
				
				break;
				
				
			case ADDFAIL:
				pd.dismiss();
					Toast.makeText(getApplicationContext(), "发送失败请检查网路", Toast.LENGTH_SHORT).show();
				break;
			case ADDSUCCESS:
				pd.dismiss();
					Toast.makeText(getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};
	/**
	 * Values 0 and 1 stay apart from CMODE_FIRST (6), so the handler switch can tell a list result
	 * from a request result.
	 */
	private static final int ADDSUCCESS=1;
	private static final  int ADDFAIL=0;
	class FriendsListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return friendlist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				// Inflated only when no recycled row is given; the holder stored in the tag then
				// spares repeated findViewById calls.
				convertView=View.inflate(getApplicationContext(), R.layout.addfriend_layout_item, null);
				holder.hp=(CircleImageView) convertView.findViewById(R.id.addfriend_item_headportrit);
				holder.name=(TextView) convertView.findViewById(R.id.addfriend_item_name);
				holder.bt=(Button) convertView.findViewById(R.id.addfriend_item_add);
				  LeBaoBeiApp application=( LeBaoBeiApp) getApplication();
					// Makes the avatar a square, using the width the app object gives for both
					// sides.
					holder.hp.setLayoutParams(new LinearLayout.LayoutParams(application.gethWidth(), application.gethWidth()));
				convertView.setTag(holder);
				
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			holder.name.setText(friendlist.get(position).getUname());
			  
			// The listener is replaced on every bind so the captured position matches this row
			// even when the view is recycled.
			holder.bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showAddDialog(v,position);
				}
			});
			
			// options shows ic_default while loading or for an empty URL, and ic_error on failure,
			// caching in memory and on disk.
			imageLoader.displayImage(friendlist.get(position).getImageurl(), holder.hp,options);
			
			return convertView;
		}

		class ViewHolder{
			CircleImageView hp;
			TextView name;
			Button bt;
		}
		/**
		 * Only shows the progress dialog; the socket send runs on a new thread so it does not
		 * block the main thread.
		 */
		protected void showAddDialog(final View v, final int position) {
			pd.show();
			new Thread(new Runnable() {
				public void run() {
					addFriend(v, position);
				}
			}).start();
		

		}
		protected void addFriend(View v,int position) {
			String message = null;
			LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
				// Fields are joined with tag prefixes and no separators. For example, uid 5, name
				// a, friend uid 7 and friend name b give
				// sid:5sn:arid:7rn:bc:hellotoken:type:addNotice.
				message = "sid:" + app.getUid() + "sn:" + app.getUname() + "rid:"+ friendlist.get(position).getUid() + "rn:"
						+ friendlist.get(position).getUname() + "c:hellotoken:type:addNotice";
			// The bytes use the platform default charset, UTF-8 on Android. handler is passed so
			// the manager can post back to it; only ADDSUCCESS and ADDFAIL are acted on there.
			SocketThreadManager.sharedInstance().sendMsg(message.getBytes(), handler);
		}
		
		
	}
}
