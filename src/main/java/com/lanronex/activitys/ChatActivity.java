/*
 * Runs a one-to-one chat screen for the peer whose rid arrives in the launching Intent, showing
 * stored Chat rows in pages of ten from the local xUtils database and loading older pages on
 * pull-down. At load time, pending OutlineRecord rows for that rid are copied into the Chat table
 * and then deleted. Outgoing text, image and voice messages go to SocketThreadManager as strings,
 * and each one waits in a FIFO pending list until a broadcast reports success or the handler
 * reports failure. Incoming messages arrive through broadcasts and download callbacks, and list
 * and adapter updates are funnelled through the main-thread handler. On pause it releases
 * playback, saves the scroll position and writes a ChatHistory summary of the last message.
 */
package com.lanronex.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.chatRecord.RecordUtil;
import com.lanronex.chatface.FaceConversionUtil;
import com.lanronex.customer.CircleImageView;
import com.lanronex.entrys.Chat;
import com.lanronex.entrys.ChatHistory;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.OutlineRecord;
import com.lanronex.myinterface.OnDownLoadFileListener;
import com.lanronex.myinterface.OnUploadFileListener;
import com.lanronex.socket.NetManager;
import com.lanronex.socket.SocketThreadManager;
import com.lanronex.utils.DisplayUtil;
import com.lanronex.utils.SoftUtils;
import com.lanronex.utils.UploadFileUtil;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ChatActivity extends Activity implements View.OnClickListener, TextWatcher, View.OnTouchListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, OnUploadFileListener,OnDownLoadFileListener,View.OnLongClickListener {
    private static final String TAG = "ChatActivity";
    /**
     * FAIL and SUCCESS are never posted inside this class; the handler is passed to
     * SocketThreadManager.sendMsg and RecordUtil.startReco, which is the only way these codes can
     * arrive.
     */
    private static final int FAIL = 0;
    private static final int SUCCESS = 1;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_PHOTOALBUM = 2;
    /**
     * Message.what codes and request codes are separate number spaces, so RECIEVE and
     * REQUEST_PHOTOALBUM can both be 2; within the handler, every what value must stay distinct.
     */
    private static final int RECIEVE = 2;
    private static final int RECIEVEIMGSUCCESS = 6;
    public static final int RECIEVERECORDSUCCESS = 4;
    private static final int SENDIMGSUCCESS = 5;
    public static final int SENDRECORDSUCCESS = 3;
    private static final int OPENRECORD = 9;
    public static final int STARTRECORD = 7;
    public static final int RECORDTOOSHORT = 8;
    private static final int LOADCHATRECORD_FINISH = 10;
    public static final int SENDRECORDFAIL = 11;
    /**
     * Values stored in Chat.type, also used as the case keys of sendMessageC and setSendMessage
     * and for choosing how getView renders a row.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMG = 1;
    private static final int TYPE_RECORD = 2;
    /**
     * Set true in onCreate and false in onDestroy; static, so the value reflects only the most
     * recently created or destroyed instance.
     */
    public static boolean isTopActivity;// 是否在聊天界面
    /**
     * Rows skipped by the paged query in getChatRecord; starts at 0 and grows by 10 on each
     * successful pull-down.
     */
    private int offset=0;
    /**
     * Created as a field initializer, so it is bound to the main looper; background threads and
     * upload and download callbacks post here so that chatContent and the adapter are changed on
     * one thread only.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("UseValueOf")
        public void handleMessage(android.os.Message msg) {
            // chatContent is nulled in onDestroy, so late messages from sockets, uploads or
            // loaders are dropped instead of touching a torn-down screen.
            if (chatContent == null) {
                return;
            }
            switch (msg.what) {
                // A failure while the network is flagged up marks the server as out of service,
                // which makes onClick and onLongClick refuse further sends; the oldest pending
                // chat is then discarded unshown.
                case FAIL:
                    if (LeBaoBeiApp.isConnet) {
                        LeBaoBeiApp.isOutSercive = true;
                    }
                    sendMessageFail();
                    break;
                case SUCCESS:
                    print("ok");
                    break;
                case RECIEVE:
                    adapter.notifyDataSetChanged();
                    break;
                // A downloaded incoming item is appended and saved on the main thread here, not on
                // the downloader's thread.
                case RECIEVEIMGSUCCESS:
                    chatContent.add((Chat) msg.obj);
                    adapter.notifyDataSetChanged();
                    try {
                        db.save((Chat) msg.obj);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    break;
                // msg.obj is the upload response string from onUploadDone; setSendMessage splits
                // it on commas and sends only its second part, while the Chat keeps the whole
                // string.
                case SENDIMGSUCCESS:
                    String iContent = (String) msg.obj;
                    sendMessageC(TYPE_IMG, iContent);
                    adapter.notifyDataSetChanged();

                    break;
                case STARTRECORD:
                    Toast.makeText(getApplicationContext(), "录音开始", Toast.LENGTH_SHORT).show();
                    break;
                // The content needs at least three comma-separated parts, since setSendMessage
                // sends its third part.
                case SENDRECORDSUCCESS:
                    String content = (String) msg.obj;
                    sendMessageC(TYPE_RECORD, content);
                    adapter.notifyDataSetChanged();

                    break;
                case RECORDTOOSHORT:
                    Toast.makeText(getApplicationContext(), "录音时间太短", Toast.LENGTH_SHORT).show();
                    break;
                case OPENRECORD:
                    sendRecord.setEnabled(true);
                    break;
                // An older page is inserted at index 0 so the newest messages stay at the end; a
                // null page, as posted after a query error, adds nothing.
                case LOADCHATRECORD_FINISH:
                    if (msg.obj != null) {
                        chatContent.addAll(0, (List<Chat>) msg.obj);
                    }
                    if(adapter!=null){
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case SENDRECORDFAIL:
                    Toast.makeText(getApplicationContext(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            // Runs after every case, including an older-page load; for pull-down the delayed
            // runnable in setptr later moves the selection back to the old top row.
            chatListView.setSelection(chatContent.size() - 1);
        }

        ;
    };
    private ListView chatListView;
    private MyChatAdapter adapter;
    /**
     * The rows being displayed, oldest first; it receives sent chats only after acknowledgment,
     * plus received ones as they arrive.
     */
    private ArrayList<Chat> chatContent;
    /**
     * Public and static; loadChatRecord reads it as ChatActivity.rid, and a second instance of
     * this screen overwrites it.
     */
    public static String rid;
    private String rn;
    private String rimg;
    private LeBaoBeiApp app;
    private EditText text;
    private CheckBox yuyin;
    private CheckBox biaoqing;
    private CheckBox tianjia;
    private Button send;
    private RecordUtil recordUtil;
    private LinearLayout fujianLayout;
    private LinearLayout layout;
    private int textSize;
    private Button callCamera;
    private Button callPhotoAlbum;
    private Button sendRecord;
    /**
     * FIFO of sent Chat objects waiting for the server's answer; created on first send by
     * addToUnResponseChatList.
     */
    private ArrayList<Chat> noResponseChatRecordList;
    /**
     * Three actions are handled: the class name carries one OutlineRecord to show as received, the
     * class name plus "send_success" promotes the oldest pending send, and the service action
     * delivers a batch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ChatActivity.class.getName())) {
                OutlineRecord chat = intent.getParcelableExtra("chat");
                addToChatList(chat);
            }
            if (intent.getAction().equals(ChatActivity.class.getName() + "send_success")) {
                Log.i(getClass().getSimpleName(), "成功接收到广播");
                sendMessageSuccess();
            }
            if(intent.getAction().equals("com.lanronex.services.youhavenewmessage")){
                // only messages of this chat's partner come with "chats"
                ArrayList<OutlineRecord> chats = intent.getParcelableArrayListExtra("chats");
                if (chats != null) {
                    // The list passed to addAll compiles only because OutlineRecord is a Chat
                    // subtype; unlike addToChatList, this path neither saves the rows nor scrolls
                    // to the end.
                    chatContent.addAll(chats);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
    private TextView titlename;
    private MediaPlayer player;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * Never assigned, so it stays 0 (TYPE_TEXT) and the send button always sends the EditText
     * contents.
     */
    private int type;
    private PtrClassicFrameLayout ptrFrame;
    private DbUtils db;
    /**
     * Count of stored Chat rows for rid, taken at load time; setptr compares offset with it to
     * decide whether an older page exists.
     */
    private long mAllCount;
    /**
     * top and index hold the scroll position saved by recordCurrentPosition in onPause and
     * restored in onResume.
     */
    private int top;
    private int index;
    /**
     * The database is prepared before super.onCreate, and the views must be bound by initView
     * before setptr and setData use them; setData starts the background loading, whose results
     * reach the handler. The text size defaults to 16 when no "textsize" preference is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (LeBaoBeiApp) getApplication();
        if (app.db == null) {
            app.createDbUtil();
        }
        db = app.db;
        try {
            db.createTableIfNotExist(Chat.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_chat);
        isTopActivity = true;
        textSize = getSharedPreferences("chatSetting", Activity.MODE_PRIVATE).getInt("textsize", 16);
        NetManager.instance().init(this);
        SocketThreadManager.sharedInstance();
        recordUtil = new RecordUtil();
        initView();
        setptr();
        initImageLoader();
        setData();
        regBroadcast();
        setEditeWidth();
    }

   /**
    * Runs on a worker thread started by setData. The stored count is taken first; then every
    * OutlineRecord for rid except type 5 is copied into a new Chat. IDs come from the current time
    * plus one per record, so three records at time T get T, T+1 and T+2. All fetched records, type
    * 5 included, are then deleted.
    */
   private void loadChatRecord(){
       try {
           mAllCount=db.count(Selector.from(Chat.class).where("rid", "=", rid));
       } catch (DbException e1) {
           e1.printStackTrace();
       }
       List<OutlineRecord> outChats=null;
       try {
           outChats=db.findAll(Selector.from(OutlineRecord.class).where("rId", "=", ChatActivity.rid));
       } catch (DbException e) {
           e.printStackTrace();
       }
       if (outChats != null) {
       // move offline records (except type 5) into the chat table
       long id = System.currentTimeMillis();
       for(OutlineRecord outlineRecord:outChats){
		if(outlineRecord.getType()!=5){
		    Chat chat=new Chat();
	    	chat.set_id(id++ +"");
    		chat.setContent(outlineRecord.getContent());
    		chat.setFlag(outlineRecord.getFlag());
    		chat.setRId(outlineRecord.getRId());
    		chat.setRName(outlineRecord.getRName());
    		chat.setSendOrRecieve(outlineRecord.getSendOrRecieve());
    		chat.setTime(outlineRecord.getTime());
    		chat.setType(outlineRecord.getType());
    		try {
                db.save(chat);
            } catch (DbException e) {
                e.printStackTrace();
            }
		}
       }
       }
       // Deletion happens only after every copy has been attempted; a failed save is logged and
       // does not stop the deletion.
       if(outChats!=null&&outChats.size()>0){
           try {
               db.deleteAll(outChats);
           } catch (DbException e) {
               e.printStackTrace();
           }
       }
	// Loads the first page (offset 0) on this same worker thread; the result reaches the UI
	// through the handler.
	getChatRecord(offset);
	}

    /**
     * Back first closes an open face panel and consumes the key; only when nothing was hidden does
     * it finish with the slide animation and then pass the key to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if ((hideFaceLayout()))
                return true;
            this.stopActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * rid and rn come from the launching Intent. The peer avatar URL and the first page of history
     * load on two separate threads, so rimg can still be null while the first rows are drawn.
     */
    private void setData() {
        chatContent = new ArrayList<Chat>();
        rid = getIntent().getStringExtra("rid");
        rn = getIntent().getStringExtra("rn");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    rimg = ChatActivity.this.getImageUrl(rid);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                loadChatRecord();
            }
        }).start();

        send.setOnClickListener(this);
        callCamera.setOnClickListener(this);
        callPhotoAlbum.setOnClickListener(this);
        text.addTextChangedListener(this);
        text.setTextSize(textSize);
        text.setOnClickListener(this);
        sendRecord.setOnTouchListener(this);
        sendRecord.setOnLongClickListener(this);
        text.requestFocus();
        SoftUtils.hideSoft(ChatActivity.this);
        getWindow().getDecorView().setOnTouchListener(this);

        yuyin.setOnCheckedChangeListener(this);
        biaoqing.setOnCheckedChangeListener(this);
        tianjia.setOnCheckedChangeListener(this);

        // chatContent is still empty here, so index becomes -1; onResume compares it with size()-1
        // to decide between jumping to the end and restoring a saved position.
        index= (chatContent.size() - 1);
        titlename.setText(rn);
    }

    /**
     * Orders by time with desc=true, so offset skips the newest rows: with 25 rows and offset 10
     * it returns the 11th to 20th newest. Collections.sort then reorders the page by Chat's own
     * compareTo before it is posted. The method runs on whatever thread calls it: the worker in
     * loadChatRecord, or the pull-down callback.
     */
    private void getChatRecord(int offset) {
        List<Chat> chatdb = null;
        try {
            chatdb = db.findAll(Selector.from(Chat.class).where("rid", "=", rid)
                    .offset(offset).limit(10).orderBy("time",true));
            Collections.sort(chatdb);
        } catch (DbException e) {
            e.printStackTrace();
        }
        handler.obtainMessage(LOADCHATRECORD_FINISH, chatdb).sendToTarget();
    }

    /**
     * Must stay paired with unregisterReceiver in onDestroy; the receiver is live for the
     * activity's whole lifetime, not only while it is visible.
     */
    private void regBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ChatActivity.class.getName());
        filter.addAction(ChatActivity.class.getName() + "send_success");
        filter.addAction("com.lanronex.services.youhavenewmessage");
        registerReceiver(receiver, filter);
    }

    /**
     * The adapter is created lazily on the first resume and reused afterwards. On the first
     * resume, index -1 equals size()-1 for an empty list, so the list jumps to the end. After a
     * pause, setSelectionFromTop(index, top) restores the exact row and pixel offset, for example
     * row 12 shifted up by 30 px.
     */
    @Override
    protected void onResume() {
        if (adapter == null) {
            adapter = new MyChatAdapter();
            chatListView.setAdapter(adapter);
        }
        if(index==chatContent.size() - 1){
            chatListView.setSelection(chatContent.size() - 1);
        }else{
            chatListView.setSelectionFromTop(index, top);
        }
        super.onResume();
    }

    private void initView() {

        chatListView = (ListView) findViewById(R.id.chat_contentlist);
        chatListView.setOnItemClickListener(this);
        yuyin = (CheckBox) findViewById(R.id.chat_yuyin);
        biaoqing = (CheckBox) findViewById(R.id.chat_face);
        tianjia = (CheckBox) findViewById(R.id.chat_fujian);
        send = (Button) findViewById(R.id.chat_send);
        callCamera = (Button) findViewById(R.id.callCamera);
        callPhotoAlbum = (Button) findViewById(R.id.callPhoto);
        sendRecord = (Button) findViewById(R.id.chat_record);
        titlename = (TextView) findViewById(R.id.titlename);
        text = (EditText) findViewById(R.id.chat_edit_edittext);
        layout = (LinearLayout) findViewById(R.id.facelayout);
        fujianLayout = (LinearLayout) findViewById(R.id.fujianlayout);
        ptrFrame = (PtrClassicFrameLayout) this.findViewById(R.id.chat_refreshtextframelayout);
    }

    /**
     * The pull-down loads older pages. With mAllCount 25, the first pull sees 0 <= 15 and loads
     * offset 10, the second sees 10 <= 15 and loads offset 20 (5 rows), and the third sees 20 > 15
     * and only ends the refresh.
     */
    private void setptr() {
        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (offset <= mAllCount-10) {
                    offset += 10;
                    // shotcount is the size before loading; after the one-second delay, selecting
                    // size()-shotcount lands on the previous top row. For example, 10 shown plus
                    // 10 loaded gives position 10.
                    final  int shotcount = chatContent.size();
                    getChatRecord(offset);
                    chatListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (chatContent == null) {
                                return;
                            }
                            adapter.notifyDataSetChanged();
                            chatListView.setSelection(chatContent.size()-shotcount);
                            ptrFrame.refreshComplete();
                        }
                    }, 1000);
                }else{
                    ptrFrame.refreshComplete();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                if(offset<=mAllCount-10&&chatContent.size()>0){
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                }else{
                    return false;
                }
            }
        });
        ptrFrame.setLastUpdateTimeRelateObject(this);
    }

    /**
     * Tapping the text field closes the face and attachment panels. Send, camera and album all
     * require LeBaoBeiApp.isConnet and not isOutSercive, with a different toast for each failing
     * check.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.chat_edit_edittext:
                hideFaceLayout();
                fujianLayout.setVisibility(View.GONE);

                break;
            case R.id.chat_send:
                if (LeBaoBeiApp.isConnet) {
                    if (!LeBaoBeiApp.isOutSercive) {
                        // The null content is unused because type is always TYPE_TEXT, which reads
                        // the EditText directly; the field is cleared right after queuing.
                        sendMessageC(type,null);
                        text.setText("");
                    }else{
                        Toast.makeText(getApplication(), "与服务器连接失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplication(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                SoftUtils.hideSoft(text, getApplication());
                break;
            case R.id.callCamera:
                if(LeBaoBeiApp.isConnet){
                    if(!LeBaoBeiApp.isOutSercive){
                        Intent intentC =new Intent();
                        intentC.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        this.startActivityForResult(intentC, REQUEST_CAMERA);
                    }else{
                        Toast.makeText(getApplication(), "与服务器连接失败", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplication(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.callPhoto:
                if(LeBaoBeiApp.isConnet){
                    if(!LeBaoBeiApp.isOutSercive){
                        Intent intentP =new Intent();
                        intentP.setAction(Intent.ACTION_GET_CONTENT);
                        intentP.setType("image/*");
                        this.startActivityForResult(intentP, REQUEST_PHOTOALBUM);
                    }else{
                        Toast.makeText(getApplication(), "与服务器连接失败", Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(getApplication(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }

    }

    /**
     * setSendMessage both builds the wire string and queues the Chat as pending, so every call
     * adds one pending entry. The string is sent with String.getBytes(), that is, in the platform
     * default charset.
     */
    private void sendMessageC(int type,String content) {
        switch (type) {
            case TYPE_TEXT:
                String str = setSendMessage(TYPE_TEXT, text.getText().toString());
                if (!TextUtils.isEmpty(str.trim())) {
                    SocketThreadManager.sharedInstance().sendMsg(str.getBytes(), this.handler);
                }
                break;
            case TYPE_IMG:
                String iString = setSendMessage(TYPE_IMG,content);
                if (!TextUtils.isEmpty(iString.trim())) {
                    SocketThreadManager.sharedInstance().sendMsg(iString.getBytes(), this.handler);
                }
                break;
            case TYPE_RECORD:
                String rString = setSendMessage(TYPE_RECORD,content);
                if (!TextUtils.isEmpty(rString.trim())) {
                    SocketThreadManager.sharedInstance().sendMsg(rString.getBytes(), this.handler);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The wire format runs the fields together with no separator: for text "hi" it is "sid:" + uid
     * + "sn:" + uname + "rid:" + rid + "rn:" + rn + "c:hitoken:type:text". For images, content
     * "a,b" sends b; for records, the third comma part is sent. The Chat gets the current time as
     * both id and time, sendOrRecieve 0 for own messages and flag 1. It goes to the pending list,
     * not to chatContent.
     */
    private String setSendMessage(int type, String s) {
        String sendMessage = new String();
        Chat chat = new Chat();
        switch (type) {
            case TYPE_TEXT:
                sendMessage = "sid:" + app.getUid() + "sn:" + app.getUname() + "rid:" + rid + "rn:" + rn + "c:" + s
                        + "token" + ":" + "type" + ":" + "text";
                chat.setContent(text.getText().toString());
                break;
            case TYPE_IMG:
                String[] parts=s.split(",");
                sendMessage = "sid:" + app.getUid() + "sn:" + app.getUname() + "rid:" + rid + "rn:" + rn + "c:" + parts[1]
                        + "token" + ":" + "type" + ":" + "image";
                chat.setContent(s);
                break;
            case TYPE_RECORD:
                String[] parts2=s.split(",");
                sendMessage = "sid:" + app.getUid() + "sn:" + app.getUname() + "rid:" + rid + "rn:" + rn + "c:" + parts2[2]
                        + "token" + ":" + "type" + ":" + "record";
                chat.setContent(s);
                break;
            default:
                break;
        }
        print("sendMessage:" + sendMessage);
        chat.set_id(System.currentTimeMillis() + "");
        chat.setRId(rid);
        chat.setSId(app.getUid());
        chat.setRName(rn);
        chat.setSendOrRecieve(0);
        chat.setTime(System.currentTimeMillis());
        chat.setType(type);
        chat.setFlag(1);
        addToUnResponseChatList(chat);
        return sendMessage;
    }

    /**
     * Turns one broadcast OutlineRecord into a received Chat (sendOrRecieve 1) and shows it at
     * once. The save runs on its own thread, so the display does not wait for the database.
     */
    private void addToChatList(OutlineRecord out) {
        final Chat chat = new Chat();
        chat.set_id(out.get_id());
        chat.setRId(out.getRId());
        chat.setRName(out.getRName());
        chat.setContent(out.getContent());
        chat.setTime(out.getTime());
        chat.setSId(out.getSId());
        chat.setSendOrRecieve(1);
        chat.setFlag(1);
        chat.setType(out.getType());
        chatContent.add(chat);
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    db.save(chat);
                } catch (DbException e) {
                    e.printStackTrace();
                }

            }
        }).start();
        adapter.notifyDataSetChanged();
        chatListView.setSelection(chatContent.size() - 1);
    }

    private void addToUnResponseChatList(Chat chat) {
        if (noResponseChatRecordList == null) {
            noResponseChatRecordList = new ArrayList<Chat>();
        }
        noResponseChatRecordList.add(chat);
    }

    /**
     * Acknowledgments are matched to sends purely by order: each success promotes the oldest
     * pending chat, shows it and saves it off the main thread. With an empty or missing list it
     * does nothing.
     */
    protected void sendMessageSuccess() {
        if (noResponseChatRecordList != null && noResponseChatRecordList.size() > 0) {
            final Chat chat = this.noResponseChatRecordList.get(0);
            chatContent.add(chat);
            new Thread() {
                @Override
                public void run() {
                    try {
                        db.save(chat);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                };
            }.start();
            adapter.notifyDataSetChanged();
            chatListView.setSelection(chatContent.size() - 1);
            noResponseChatRecordList.remove(0);
        }
    }

    /**
     * Drops the oldest pending chat without showing it, mirroring the FIFO order used by
     * sendMessageSuccess.
     */
    protected void sendMessageFail() {
        if (noResponseChatRecordList.size() > 0) {
            noResponseChatRecordList.remove(0);
        }
    }

    /**
     * Looks up the Friend row whose id is uid; returns null when no such friend is stored, and the
     * avatar then falls back to ImageLoader's empty-URI image.
     */
    private String getImageUrl(String uid) throws DbException {
        Friend ff = db.findById(Friend.class, uid);
        return ff == null ? null : ff.getImageurl();
    }

    /**
     * Builds every row from scratch: convertView is ignored, a new layout is inflated on each
     * call, getItem returns null and getItemId returns 0, so rows are located by position in
     * chatContent only.
     */
    class MyChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return chatContent.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Computes the bubble's em limit from the screen width minus 200 dp, divided by the text
         * size in pixels, then rounded up to the next even number. For example, 1080 px at density
         * 3 leaves 480 px; a 48 px size gives 10, which becomes 12, and 11 would also become 12.
         */
        private int getMaxEms(float testSize) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(displayMetrics);
            Point outSize = new Point();
            display.getSize(outSize);
            int tlength = display.getWidth() - DisplayUtil.dip2px(200, displayMetrics.density);
            int ems = (int) (tlength / testSize);
            if (ems % 2 == 0) {
                ems += 2;
            } else {
                ems += 1;
            }
            return ems;
        }

        @SuppressLint("UseValueOf")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            print("time:"+chatContent.get(position).getTime()+" -- text:"+chatContent.get(position).getContent());
            if (chatContent.get(position).getSendOrRecieve() == 0) {
                view = View.inflate(getApplicationContext(), R.layout.layout_chat_item_self, null);
                ViewHolder send = new ViewHolder();
                send.pro = (CircleImageView) view.findViewById(R.id.send_chat_pro);
                send.text = (TextView) view.findViewById(R.id.send_chat_text);
                send.image = (ImageView) view.findViewById(R.id.send_chat_image);
                // getMaxEms receives the layout's own text size, read before setTextSize(textSize)
                // overrides it.
                send.text.setMaxEms(getMaxEms(send.text.getTextSize()));
                send.text.setTextSize(textSize);
                send.image.setImageBitmap(null);
                if (chatContent.get(position).getType() == TYPE_RECORD) {
                    // Own record content keeps the duration in its second comma part, shown as
                    // whole seconds followed by an apostrophe; a non-numeric part makes new
                    // Integer throw NumberFormatException.
                    String[] s = chatContent.get(position).getContent().split(",");
                    send.text.setText(new Integer(s[1]) + "'  ");
                    Drawable drawableright = getApplication().getResources().getDrawable(R.drawable.one_two_three_four);
                    send.text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableright, null);
                }
                if (chatContent.get(position).getType() == TYPE_IMG) {
                    RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) send.image.getLayoutParams();
                    imgParams.width = app.gethWidth() * 2;
                    imgParams.height = app.gethWidth() * 2;
                    send.image.setLayoutParams(imgParams);
                    String[] s = chatContent.get(position).getContent().split(",");
                    if (s.length > 1) {
                        String url = ImageDownloader.Scheme.FILE.wrap(s[0]);
                        imageLoader.displayImage(url, send.image, options);
                    } else {
                        imageLoader.displayImage(s[0], send.image, options);
                    }

                }
                if (chatContent.get(position).getType() == TYPE_TEXT) {
                    SpannableString stringsend = FaceConversionUtil.getInstace()
                            .getExpressionString(getApplicationContext(), chatContent.get(position).getContent());
                    send.text.setText(stringsend);
                }
                // The text listener needs the TextView to animate voice playback; the image
                // listener uses the position-only constructor, which leaves recordtext null.
                send.text.setOnClickListener(new RecordClick(send.text,position));
                send.image.setOnClickListener(new RecordClick(position));
                LinearLayout.LayoutParams paramsR = (LinearLayout.LayoutParams) send.pro.getLayoutParams();
                paramsR.height = app.gethWidth();
                paramsR.width = app.gethWidth();
                send.pro.setLayoutParams(paramsR);

                imageLoader.displayImage(app.getImageUrl(), send.pro, options);
            } else {
                view = View.inflate(getApplicationContext(), R.layout.layout_chat_item_other, null);
                ViewHolder recieve = new ViewHolder();
                recieve.pro = (CircleImageView) view.findViewById(R.id.other_pro);
                recieve.text = (TextView) view.findViewById(R.id.other_text);
                imageLoader.displayImage(rimg, recieve.pro, options);
                recieve.image = (ImageView) view.findViewById(R.id.other_image);
                recieve.text.setMaxEms(getMaxEms(recieve.text.getTextSize()));
                recieve.text.setTextSize(textSize);
                if (chatContent.get(position).getType() == TYPE_RECORD) {
                    Log.i("ChatActivity", "content:" + chatContent.get(position).getContent());
                    String[] s = chatContent.get(position).getContent().split(",");

                    // Received record content comes in two shapes: with two parts, the duration is
                    // first and the path second; otherwise the duration is second and playRecord
                    // takes the path from the first part.
                    if (s.length == 2) {
                        print("录音时间" + s[0]);
                        recieve.text.setText("   " + new Integer(s[0]) + "'");
                    } else {
                        print("录音时间" + s[1]);
                        recieve.text.setText("   " + new Integer(s[1]) + "'");
                    }
                    Drawable drawableright = getApplication().getResources()
                            .getDrawable(R.drawable.one_two_three_four);
                    recieve.text.setCompoundDrawablesWithIntrinsicBounds(drawableright, null, null, null);
                }
                if (chatContent.get(position).getType() == TYPE_IMG) {
                    RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) recieve.image.getLayoutParams();
                    imgParams.width = app.gethWidth() * 2;
                    imgParams.height = app.gethWidth() * 2;
                    recieve.image.setLayoutParams(imgParams);
                    String[] s = chatContent.get(position).getContent().split(",");

                    if (s.length > 1) {
                        String url = ImageDownloader.Scheme.FILE.wrap(s[0]);
                        imageLoader.displayImage(url, recieve.image, options);
                    } else {
                        imageLoader.displayImage(s[0], recieve.image, options);
                    }
                }
                if (chatContent.get(position).getType() == TYPE_TEXT) {
                    SpannableString stringsend = FaceConversionUtil.getInstace()
                            .getExpressionString(getApplicationContext(), chatContent.get(position).getContent());
                    recieve.text.setText(stringsend);
                }
                recieve.text.setOnClickListener(new RecordClick(recieve.text,position));
                LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams) recieve.pro.getLayoutParams();
                paramsL.height = app.gethWidth();
                paramsL.width = app.gethWidth();
                recieve.pro.setLayoutParams(paramsL);
            }
            return view;
        }

        /**
         * Holders are not stored as view tags, so each getView call looks up its child views
         * again.
         */
        class ViewHolder {
            CircleImageView pro;
            TextView text;
            ImageView image;
            TextView duraton;
        }

        /**
         * For a voice row, starts playback only when nothing is playing, swapping in the animated
         * drawable on the side that matches the bubble. For an image row, opens ChatImage with the
         * full content string as "path".
         */
        class RecordClick implements View.OnClickListener {
            private TextView recordtext;
            private int position;

            public RecordClick(int position) {
                this.position = position;
            }

            public RecordClick(TextView text, int position) {
                this.recordtext = text;
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (!isplaying) {
                    if (chatContent.get(position).getType() == TYPE_RECORD) {
                        if (chatContent.get(position).getSendOrRecieve() == 0) {
                            Drawable drawableright = getApplication().getResources().getDrawable(R.anim.audio_list_l);
                            recordtext.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableright, null);
                            playRecord(recordtext, (AnimationDrawable) drawableright, position);

                        } else {
                            Drawable drawableright = getApplication().getResources().getDrawable(R.anim.audio_list_l);
                            recordtext.setCompoundDrawablesWithIntrinsicBounds(drawableright, null, null, null);
                            playRecord(recordtext, (AnimationDrawable) drawableright, position);
                        }

                    }
                }
                if (chatContent.get(position).getType() == TYPE_IMG) {
                    Intent intent = new Intent(ChatActivity.this, ChatImage.class);
                    intent.putExtra("path", chatContent.get(position).getContent());
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * Public with a single View parameter, the signature that android:onClick in a layout
     * requires.
     */
    public void back(View v) {
        stopActivity();
    }

    /**
     * overridePendingTransition is called right after finish so that the slide animation applies
     * to this exit.
     */
    private void stopActivity() {
        this.finish();
        overridePendingTransition(R.anim.base_slide_left_in, R.anim.base_slide_right_out);
    }

    private void print(String s) {
        Log.i(TAG, s);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The send button is visible only while the field holds at least one character; otherwise the
     * tianjia toggle takes its place.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            tianjia.setVisibility(View.GONE);
            send.setVisibility(View.VISIBLE);
        } else {
            tianjia.setVisibility(View.VISIBLE);
            send.setVisibility(View.GONE);
        }
    }

    /**
     * Releasing the player and clearing isplaying lets a new playback start after resume. The
     * scroll position is saved before the list can change, and every OutlineRecord still stored
     * for rid is deleted.
     */
    @Override
    protected void onPause() {
        if (player != null)
            player.release();
        player = null;
        isplaying = false;
        recordCurrentPosition();
        try {
            db.delete(OutlineRecord.class,WhereBuilder.b("rId", "=", rid));
        } catch (DbException e) {
            e.printStackTrace();
        }
        // When messages exist, the last one becomes the ChatHistory entry for rid. An empty
        // history table means a plain save; otherwise all entries are scanned for a matching rid
        // to choose between update and save.
        boolean isExist = false;
        if (chatContent.size() > 0) {
            ChatHistory chistory = null;
            try {
                chistory = db.findFirst(ChatHistory.class);
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (chistory != null) {
                ChatHistory chatHistory = new ChatHistory();
                chatHistory.setLastContent(chatContent.get(chatContent.size() - 1).getContent());
                chatHistory.setLastTime(chatContent.get(chatContent.size() - 1).getTime());
                chatHistory.setRid(rid);
                chatHistory.setType(chatContent.get(chatContent.size() - 1).getType());
                chatHistory.setRname(rn);
                chatHistory.setImgurl(rimg);

                List<ChatHistory> histories = null;
                try {
                    histories = db.findAll(ChatHistory.class);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                for (ChatHistory history : histories) {
                    if (history.getRid().equals(rid)) {
                        isExist = true;
                    }
                }
                if (isExist) {
                    try {
                        db.update(chatHistory);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        db.save(chatHistory);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ChatHistory chatHistory = new ChatHistory();
                chatHistory.setRid(rid);
                chatHistory.setRname(rn);
                chatHistory.setLastContent(chatContent.get(chatContent.size() - 1).getContent());
                chatHistory.setLastTime(chatContent.get(chatContent.size() - 1).getTime());
                chatHistory.setType(chatContent.get(chatContent.size() - 1).getType());
                chatHistory.setImgurl(rimg);
                try {
                    db.save(chatHistory);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

        super.onPause();
    }

    /**
     * index is the first visible position and top is that row's pixel offset, which is negative
     * when it is partly scrolled off; an empty list gives 0.
     */
    private void recordCurrentPosition() {
         index=chatListView.getFirstVisiblePosition();
         View v=chatListView.getChildAt(0);
         top=(v==null)?0:v.getTop();
    }

    /**
     * Releasing the record button stops recording started by onLongClick. Returning false lets the
     * button keep handling the touch itself, which is what lets the long press be detected at all.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.chat_record) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Log.i("MainActivity", "按钮抬起");
                recordUtil.stopReco();
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Fixes the EditText width to the width it measures with unconstrained specs, and lets the
     * height wrap its content.
     */
    private void setEditeWidth() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(width, height);
        text.getMeasuredWidth();
        text.getMeasuredHeight();
        params.width = text.getMeasuredWidth();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        text.setLayoutParams(params);
    }

    /**
     * Returns true only when the face panel was actually hidden, so onKeyDown can consume back for
     * that case alone.
     */
    private boolean hideFaceLayout() {
        boolean justhideface = false;
        if (layout.getVisibility() == View.VISIBLE) {
            layout.setVisibility(View.GONE);
            justhideface = true;
        }
        return justhideface;
    }

    /**
     * Rows show placeholder drawables while loading, for a null or empty URI, and on failure;
     * images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of
     * ARGB_8888's 4.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_default)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    /**
     * chatContent is cleared and nulled, which is what the handler and the delayed pull-down
     * runnable check for before touching the list.
     */
    @Override
    protected void onDestroy() {
        app = null;
        recordUtil = null;
        adapter = null;
        chatContent.clear();
        chatContent = null;
        unregisterReceiver(receiver);
        ChatActivity.isTopActivity = false;
        super.onDestroy();
    }

    /**
     * The three toggles are mutually exclusive: checking one unchecks the other two, which
     * re-enters this method with isChecked false for them. yuyin swaps the text field for the
     * record button, biaoqing shows the face panel and tianjia shows the attachment panel. The
     * visibility checks keep the repeated calls harmless.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.chat_yuyin:

            SoftUtils.hideSoft(text, getApplication());
            if (yuyin.isChecked()) {
                biaoqing.setChecked(false);
                tianjia.setChecked(false);
                if (sendRecord.getVisibility() == View.GONE) {
                    sendRecord.setVisibility(View.VISIBLE);
                    text.setVisibility(View.GONE);
                }
                if (layout.getVisibility() == View.VISIBLE) {

                    layout.setVisibility(View.GONE);
                }
                if (fujianLayout.getVisibility() == View.VISIBLE) {
                    fujianLayout.setVisibility(View.GONE);
                }
            } else {
                if (sendRecord.getVisibility() == View.VISIBLE) {
                    sendRecord.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);

                }
            }
            break;
        case R.id.chat_face:
            SoftUtils.hideSoft(text, getApplication());
            if (biaoqing.isChecked()) {
                yuyin.setChecked(false);
                tianjia.setChecked(false);
                if (layout.getVisibility() == View.GONE) {
                    layout.setVisibility(View.VISIBLE);
                }
                if (fujianLayout.getVisibility() == View.VISIBLE) {
                    fujianLayout.setVisibility(View.GONE);
                }
                if (sendRecord.getVisibility() == View.VISIBLE) {
                    sendRecord.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);

                }
            } else {
                hideFaceLayout();
            }
            break;
        case R.id.chat_fujian:
            SoftUtils.hideSoft(text, getApplication());
            if (tianjia.isChecked()) {
                biaoqing.setChecked(false);
                yuyin.setChecked(false);
                if (fujianLayout.getVisibility() == View.GONE) {
                    fujianLayout.setVisibility(View.VISIBLE);
                }
                if (layout.getVisibility() == View.VISIBLE) {
                    layout.setVisibility(View.GONE);
                }
                if (sendRecord.getVisibility() == View.VISIBLE) {
                    sendRecord.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);

                }
            } else {
                fujianLayout.setVisibility(View.GONE);
            }
            break;
        default:
            break;
        }

    }

    /**
     * The uploader singleton is given this activity as its listener on every result, so
     * onUploadDone later sends the image through the handler. A picked Uri is resolved to a file
     * path through MediaStore's DATA column, and only files ending in .png, .jpg, .PNG or .JPG are
     * uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UploadFileUtil uploadFileUtil=UploadFileUtil.getInstance();
        uploadFileUtil.setListener(this);
        if(resultCode==RESULT_OK&&requestCode==REQUEST_CAMERA||requestCode==REQUEST_PHOTOALBUM){
            String path = null;
            if(data!=null){
                if(data.getData()!=null){
                    Uri photoUri = data.getData();
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = managedQuery(photoUri, projection, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                        cursor.moveToFirst();
                        path = cursor.getString(columnIndex);
                        // From API 14 on, a cursor obtained with managedQuery is closed by the
                        // activity itself, so it is closed manually only on older versions.
                        if (Build.VERSION.SDK_INT < 14) {
                            cursor.close();
                        }
                    }
                    if (path != null&&(path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".PNG") || path.endsWith(".JPG"))) {
                        uploadFileUtil.uploadFile(rid, app.getUid(), app.getUname(), path);
                    }
                }else{
                    // camera result without a Uri: the thumbnail comes as a Bitmap extra
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    // A random UUID name keeps each saved camera photo from overwriting an earlier
                    // one.
                    String  path1=setPath();
                    if(savePhotoInlocal(path1, bitmap)){
                    uploadFileUtil.uploadFile(rid, app.getUid(), app.getUname(), path1);
                    }
                }
            }
        }
        // Runs for every result, including cancellations, so the attachment panel always closes
        // after the picker returns.
        tianjia.setChecked(false);
        fujianLayout.setVisibility(View.GONE);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String setPath() {
        String path="mnt/sdcard/lebaobei/img/photo"+File.separator+UUID.randomUUID()+".jpg";
        return path;
    }

    @Override
    public void onStartUpload(String message) {
        print(message);
    }

    @Override
    public void onUploading(String message) {
        print(message);
    }

    /**
     * The response goes through the handler so that sendMessageC and the adapter update run on the
     * main thread, whichever thread the uploader calls from.
     */
    @Override
    public void onUploadDone(String response) {
        print("上传成功");
        android.os.Message msg = new android.os.Message();
        msg.obj = response;
        msg.what = SENDIMGSUCCESS;
        handler.sendMessage(msg);
        Toast.makeText(this, "上传成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * A failed upload queues no chat; it only closes the attachment controls.
     */
    @Override
    public void onUploadFail(String message) {
        print(message);
        tianjia.setChecked(false);
        fujianLayout.setVisibility(View.GONE);
    }
    /**
     * Creates the folder on demand and writes the bitmap as PNG; PNG is lossless, so the quality
     * value 100 has no effect. It returns true once the stream opens and false if the file cannot
     * be created.
     */
    private boolean savePhotoInlocal(String path,Bitmap bitmap){
        File folder=new File("mnt/sdcard/lebaobei/img/photo");
        if(!folder.exists()){
            folder.mkdirs();
        }
        File file=new File(path);
        try {
            FileOutputStream fileOutputStream=new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            return true;
        } catch (FileNotFoundException e) {
            print("文件未找到");
            e.printStackTrace();
            return false;
        }
    }
    /**
     * The audio path is the second part of two-part content and the first part otherwise, matching
     * the shapes read in getView. A new MediaPlayer goes into the field so onPause can release it.
     * Preparation is posted to the handler, so the completion listener below is always set before
     * prepare runs; isplaying turns true only after start succeeds.
     */
    private void playRecord(final TextView recordtext, final AnimationDrawable ad, final int position) {
        if (chatContent.get(position).getType() == TYPE_RECORD) {
            String[] s = chatContent.get(position).getContent().split(",");
            String localUrl;
            if (s.length == 2) {
                localUrl = s[1];
            } else {
                localUrl = s[0];
            }
            player = new MediaPlayer();
            final String url=localUrl;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        player.setDataSource(url);
                        player.prepare();
                        player.start();
                        isplaying = true;
                        ad.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, the static drawable returns to the side matching the bubble,
                    // the animation stops and another recording may be played.
                    isplaying = false;
                    ad.stop();
                    if (chatContent.get(position).getSendOrRecieve() == 0) {
                        Drawable drawableright = getApplication().getResources()
                                .getDrawable(R.drawable.one_two_three_four);
                        recordtext.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableright, null);
                    } else {
                        Drawable drawableright = getApplication().getResources()
                                .getDrawable(R.drawable.one_two_three_four);
                        recordtext.setCompoundDrawablesWithIntrinsicBounds(drawableright, null, null, null);
                    }
                }
            });
        }
    }
    /**
     * Only one recording plays at a time; RecordClick checks this flag, and completion or onPause
     * clears it.
     */
    private boolean isplaying=false;
    @Override
    public void onStartDownload(String message) {

    }

    @Override
    public void onDownloading(String message) {

    }

    /**
     * Forwards the downloaded Chat to the handler, where it is appended and saved on the main
     * thread.
     */
    @Override
    public void onDownloadSuccess(Chat chat) {
        android.os.Message msg=new android.os.Message();
        msg.what=RECIEVEIMGSUCCESS;
        msg.obj=chat;
        handler.sendMessage(msg);
    }

    @Override
    public void onDownloadFail(String message) {

    }

    /**
     * A long press on the record button starts recording with the same connection checks as
     * sending. The handler passed to startReco is the route by which codes such as
     * SENDRECORDSUCCESS or RECORDTOOSHORT can come back, and exceptions from startReco are only
     * logged.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.chat_record) {
            if (LeBaoBeiApp.isConnet) {
                if (!LeBaoBeiApp.isOutSercive) {
                    try {
                        recordUtil.startReco(rid, app.getUid(), app.getUname(), handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplication(), "与服务器连接失败", Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(getApplication(), "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }
}
