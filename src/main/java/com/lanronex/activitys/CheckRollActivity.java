/*
 * Runs a class roll call where a teacher marks each child as arrived or on leave and uploads the
 * marks to a web service. Before the morning's noon cutoff only check-in mode can be chosen, and
 * after it only check-out; the mode is kept in `state`, which is saved to preferences on pause and
 * read back in `initView`. `onResume` fills `checkrolllist`, either from `CheckRollDB` or from the
 * stored classmates, and the adapter's row listeners edit those entries in place. `send` posts one
 * request per marked entry, and each callback reports to `handler`. Once every request has
 * finished, `uploadDown` shows the result and, in check-in mode, stores the list.
 */
package com.lanronex.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanronex.BaseActivity;
import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.customer.CircleImageView;
import com.lanronex.db.CheckRollDB;
import com.lanronex.entrys.CheckRollEntry;
import com.lanronex.entrys.Classmate;
import com.lanronex.utils.ImageDownUtil;
import com.lanronex.utils.VeDate;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CheckRollActivity extends BaseActivity implements View.OnClickListener ,
    AdapterView.OnItemClickListener,RadioGroup.OnCheckedChangeListener{

  /**
   * Message codes for `handler`: both results wait until every request has reported, and
   * `UPLOADDOWN` closes the progress dialog after its one-second pause.
   */
  private static final int UPLOADSUCCESS = 1;
  private static final int UPLOADFAIL = 2;
  private static final int UPLOADDOWN = 3;
  private static final String InsertBabyKaoQin = "http://service.example/LBBService.asmx/InsertBabyKaoQin";
  private static final String InsertBabyLeave = "http://service.example/LBBService.asmx/InsertBabyLeave";
  /**
   * Shared by the adapter, the row listeners, the upload callbacks and `onItemClick`, which all
   * index it by list position.
   */
  private ArrayList<CheckRollEntry> checkrolllist;
  private ListView checkrollListview;
  private RadioGroup ruyuanqiandaoRadiogroup;
  private CheckrollAdapter adapter;
  /**
   * Visibility applied to each row's leave checkbox; its default of 0 equals `View.VISIBLE`.
   */
  private int visibale;
  /**
   * Either `CheckRollEntry.CHECKIN` or `CHECKOUT`; new entries take it as their sign, and it
   * decides whether `uploadDown` stores the list.
   */
  private int state;
  private Dialog progressDialog;
  private TextView tip;
  private ProgressBar bar;
  private ArrayList<String> failList = new ArrayList<String>();
  private CheckRollDB db;
  /**
   * `uploadCount` is the number of requests `send` expects to finish, and the two counters below
   * are raised by the callbacks of `sendKaoQing`.
   */
  private int uploadCount = 0;
  private int uploadSuccessCount = 0;
  private int uploadFailCount = 0;
  
  /**
   * Created on the main thread, so its messages, including those sent from the timer threads, are
   * handled there.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      
      switch (msg.what) {
      case UPLOADSUCCESS:
        // The batch ends when successes plus failures reach the expected count; for example, 3
        // expected with 2 successes and 1 failure calls `uploadDown` once, on the last reply.
        if (uploadCount == uploadSuccessCount+uploadFailCount) {
          uploadDown();    
        }
        break;
      case UPLOADFAIL:
        if (uploadCount == uploadSuccessCount+uploadFailCount) {
          uploadDown();    
        }
        break;
      case UPLOADDOWN:
        progressDialog.dismiss();
        // Reorders the entries by `CheckRollEntry`'s own ordering before the list is redrawn.
        Collections.sort(checkrolllist);
        adapter.notifyDataSetChanged();
        break;
      default:
        break;
      }
    };
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_index_checkroll);
    initView();
    db =  new CheckRollDB(getApplication());
    // Clears the stored roll before `onResume` calls `getclasslist`, which only rebuilds from the
    // classmates when `queryCheckRoll` returns an empty list.
    db.deleteCheckRoll();
    RadioButton rb1=(RadioButton)findViewById(R.id.ruyuandianming);
    RadioButton rb2=(RadioButton)findViewById(R.id.liyuandianming);
    // At 12 or earlier only check-in can be chosen; at 13 or later only check-out can be chosen,
    // and checking it fires `onCheckedChanged`, which sets `state` to `CHECKOUT`.
    int hour = VeDate.getHour();
    if(hour<=12){
      rb1.setEnabled(true);
      rb2.setEnabled(false);
      // rb1 is checked from the layout, so no change fires; the afternoon's saved 0 is set back.
      state=CheckRollEntry.CHECKIN;
    }
    if (hour>12) {
      rb1.setEnabled(false);
      rb2.setEnabled(true);
      rb2.setChecked(true);
    }
    
  }

  private void writepreference() {
    // Writes under the same "CheckRoll" name and key that `initView` reads.
    SharedPreferences preferences=getSharedPreferences("CheckRoll",
        MODE_APPEND);
    SharedPreferences.Editor editor=preferences.edit();
    editor.putInt("state", state);
    editor.commit();
  }

  @Override
  protected void onResume() {    
    // The list and adapter are built only on the first resume, so marks made before a pause
    // survive the return.
    if (checkrolllist==null) {
      getclasslist();
    }
    if (adapter == null) {
      adapter = new CheckrollAdapter();
    }
    checkrollListview.setOnItemClickListener(this);
    checkrollListview.setAdapter(adapter);
    super.onResume();
  }

  @Override
  protected void onPause() {
     writepreference();
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {

  }

  @Override
  protected void initView() {
    checkrollListview = (ListView) findViewById(R.id.qiandaolistview);
    ruyuanqiandaoRadiogroup=(RadioGroup) findViewById(R.id.ruyuanqiandaorg);
    ruyuanqiandaoRadiogroup.setOnCheckedChangeListener(this);
    // Reads the mode saved by the last `onPause`, with check-in as the default, before `onCreate`
    // adjusts it by the hour.
    SharedPreferences preferences = getSharedPreferences("CheckRoll",MODE_PRIVATE);
    state = preferences.getInt("state", CheckRollEntry.CHECKIN);    
    super.initView();
  }

  @Override
  public void send(View v) {
    // Resets the counters first, because the handler compares them against `uploadCount` for this
    // batch only.
    uploadCount = 0;
    uploadSuccessCount = 0;
    uploadFailCount = 0;
    progressDialog =  new Dialog(this);
    progressDialog.setTitle("提示");
    // The dialog cannot be dismissed by the user; only `UPLOADDOWN` closes it.
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    //自定义Diglog样式
    View view = View.inflate(this, R.layout.customerdialogcheckroll, null);
    bar = (ProgressBar) view.findViewById(R.id.customerdialog_pb);
    tip = (TextView) view.findViewById(R.id.customerdialog_tv);
    progressDialog.setContentView(view);
    progressDialog.show();
    failList.clear();
    // Counts the entries that are marked present or on leave and not yet uploaded, which equals
    // the number of requests the loop below sends when an entry has only one of the two flags.
    for (int i = 0; i < checkrolllist.size(); i++) {
      if (!checkrolllist.get(i).isUploadCheckIn()
          && (checkrolllist.get(i).isChecked()||checkrolllist.get(i).isQingjiachecked()))
        uploadCount++;
    }
    // With nothing to send, the handler counters never fire, so a timer posts `UPLOADDOWN` itself
    // to close the dialog.
    if (uploadCount==0) {
      bar.setVisibility(View.GONE);
      tip.setText("没有上传数据或者已提交过数据");
      new Thread(){
        public void run() {
          try {
            Thread.sleep(1000);
            handler.sendEmptyMessage(UPLOADDOWN);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        };
      }.start();
    }
    for (int i = 0; i < checkrolllist.size(); i++) {
      // Entries already uploaded are skipped, so pressing the button again resends only failed or
      // newly marked children.
      if (checkrolllist.get(i).isUploadCheckIn())
        continue;
      RequestParams params = new RequestParams();
      params.addBodyParameter("bid", checkrolllist.get(i).getClassmate().getUid());
      params.addBodyParameter("bname", checkrolllist.get(i).getClassmate().getBabyname());
      params.addBodyParameter("comid", checkrolllist.get(i).getComid());
      // A present mark adds the mode's sign and the stamped arrival time and posts to the
      // attendance service.
      if (checkrolllist.get(i).isChecked()||checkrolllist.get(i).isQingjiachecked()){
        if(checkrolllist.get(i).isChecked()){
        params.addBodyParameter("sign", (checkrolllist.get(i).getSign())+"");
        params.addBodyParameter("daytime", checkrolllist.get(i).getDaytime());
        sendKaoQing(i, params, InsertBabyKaoQin);
        }
      }
      // A leave mark adds the typed reason and posts to the leave service.
      if(checkrolllist.get(i).isQingjiachecked()) {
        params.addBodyParameter("content", checkrolllist.get(i).getContent());
        sendKaoQing(i, params, InsertBabyLeave);
      }
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Opens the attendance screen for the tapped child, passing the name, id and photo URL.
    Intent intent = new Intent();
    intent.setClass(this, AttendanceActivity.class);
    intent.putExtra("name", checkrolllist.get(position).getClassmate().getBabyname());
    intent.putExtra("id", checkrolllist.get(position).getClassmate().getUid());
    intent.putExtra("url", checkrolllist.get(position).getClassmate().getImageurl());
    startActivity(intent);
    return;
  }

  class CheckrollAdapter extends BaseAdapter {
    class ViewHolder {
      CircleImageView portriteheader;
      TextView nameView;
      CheckBox qingjiaView;
      CheckBox qiandaoView;
      TextView timeView;
    }
    @Override
    public int getCount() {
      // Reads the live list, so `notifyDataSetChanged` picks up entries changed by the listeners
      // or the upload callbacks.
      return checkrolllist.size();
    }
    @Override
    public Object getItem(int position) {
      return null;
    }
    @Override
    public long getItemId(int position) {
      return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // Rows are recycled: the holder is built once per inflated view, and the photo is sized to a
      // square of the app's `gethWidth()` on each side.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = View.inflate(getApplication(), R.layout.qiandaolistviewitem, null);
        holder.portriteheader = (CircleImageView) convertView.findViewById(R.id.checkroll_headPortrait);
        holder.nameView = (TextView) convertView.findViewById(R.id.checkroll_name);
        holder.timeView = (TextView) convertView.findViewById(R.id.checkroll_time);
        holder.qiandaoView = (CheckBox) convertView.findViewById(R.id.checkroll_qiandao);
        holder.qingjiaView = (CheckBox) convertView.findViewById(R.id.checkroll_qingjia);
        LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.portriteheader.getLayoutParams();
        params.height = app.gethWidth();
        params.width = app.gethWidth();
        holder.portriteheader.setLayoutParams(params);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();        
      }

      // Recycled rows still show the previous child's time and photo, so both are reset before
      // this entry's values are applied.
      holder.timeView.setText("入园时间  未入园");
      holder.portriteheader.setImageResource(R.drawable.ic_empty);
      holder.qiandaoView.setChecked(checkrolllist.get(position).isChecked());
      holder.qingjiaView.setChecked(checkrolllist.get(position).isQingjiachecked());
      if(holder.qiandaoView.isChecked()) holder.timeView.setText("入园时间 "+checkrolllist.get(position).getDaytime());
      holder.nameView.setText(checkrolllist.get(position).getClassmate().getBabyname());
      holder.qingjiaView.setVisibility(visibale);
      //为checkbox注册监听
      holder.qiandaoView.setOnClickListener(new checklistern(position, holder.timeView,holder.qingjiaView));
      holder.qingjiaView.setOnClickListener(new checklistern(position, holder.timeView,holder.qiandaoView));   
      /** 获取头像图片 */
      ImageDownUtil downUtil = new ImageDownUtil();
      Bitmap bitmap = downUtil.findFile(getApplication(),getlocal (position),holder.portriteheader,checkrolllist.get(position).getClassmate().getImageurl());
      if(bitmap!=null)holder.portriteheader.setImageBitmap(bitmap);
      return convertView;
    }

    // 获取本地头像路径
    private String getlocal (int positon){
      String url=checkrolllist.get(positon).getClassmate().getImageurl();
      if (url!=null) {
        return "mnt/sdcard/lebaobei/img/portrait"
            + url.substring(url.lastIndexOf("/"));
      }
      return  "mnt/sdcard/lebaobei/img/portrait"+"/no.gif";
    }

    /**
     * Keeps the two checkboxes of a row exclusive by updating the entry and unchecking the other
     * box directly, without redrawing the list.
     */
    class checklistern implements View.OnClickListener{
      int position;
      TextView checkTime;
      CheckBox anotherCheckBox;
      public checklistern(int pos, TextView time,CheckBox qiandao) {
        this.checkTime = time;
        this.position = pos;
        this.anotherCheckBox = qiandao;
      }
      @Override
      public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.checkroll_qiandao:
          // Toggling arrival clears the leave flag and either stamps the current time or blanks
          // it, and the row's time text follows.
          checkrolllist.get(position).setChecked(!checkrolllist.get(position).isChecked());
          checkrolllist.get(position).setQingjiachecked(false);
          anotherCheckBox.setChecked(false);
          if (checkrolllist.get(position).isChecked()){
            checkrolllist.get(position).setDaytime();
            checkTime.setText("入园时间 "+checkrolllist.get(position).getDaytime());
          }
          else{
            checkrolllist.get(position).setDaytime("");
            checkTime.setText("入园时间 "+"未入园");
          }
          break;
        case R.id.checkroll_qingjia:
          // Toggling leave clears arrival; the row's time text is left as it was until the next
          // rebind.
          checkrolllist.get(position).setQingjiachecked(!checkrolllist.get(position).isQingjiachecked());
          checkrolllist.get(position).setChecked(false);
          anotherCheckBox.setChecked(false);
          // When leave is turned on, a dialog asks for the reason; it cannot be cancelled, so one
          // of its two buttons must be pressed.
          if (((CheckBox) v).isChecked()) {
            final EditText editText = new EditText(getApplicationContext());
            editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            editText.setTextSize(18);
            editText.setHint("请填写请假原因");
            AlertDialog.Builder builder = new AlertDialog.Builder(CheckRollActivity.this);
            builder.setTitle("请假原因");
            builder.setView(editText);        
            DialogInterface.OnClickListener firstclick = new DialogInterface.OnClickListener(){

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK stores the typed reason, which `send` posts as "content", and an empty field
                // is stored as an empty string.
                checkrolllist.get(position).  setContent(editText.getText()+"");

              }
            };
            DialogInterface.OnClickListener secondclick = new DialogInterface.OnClickListener(){

              @Override
              public void onClick(DialogInterface dialog, int which) {
                ((CheckBox) v).setChecked(false);
                checkrolllist.get(position). setQingjiachecked(false);

              }
            };       
            builder.setPositiveButton("确定", firstclick);
            builder.setNegativeButton("取消", secondclick);
            builder.setCancelable(false);
            AlertDialog dialog  = builder.create();
            dialog.show();
          }
          else checkrolllist.get(position).setContent("");
          break;
        default:
          break;

        }
      }
    }
  
  }

 
  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Switching mode gives every entry the new sign and clears its present and uploaded flags, so
    // all children can be marked and sent again; leave flags are not reset.
    switch (checkedId) {
    case R.id.ruyuandianming:
      // Check-in mode shows the leave checkboxes and check-out mode hides them, since rows read
      // `visibale` when they are bound.
      visibale = View.VISIBLE;
      adapter.notifyDataSetChanged();
      state=CheckRollEntry.CHECKIN;
      if (checkrolllist!=null) {
        for (CheckRollEntry checkrollentry : checkrolllist) {
          checkrollentry.setSign(state);
          checkrollentry.setChecked(false);
          checkrollentry.setUploadCheckIn(false);
        }
      }
      break;
    case R.id.liyuandianming:
      visibale = View.INVISIBLE;
      state=CheckRollEntry.CHECKOUT;
      if (checkrolllist!=null) {
        for (CheckRollEntry checkrollentry : checkrolllist) {
          checkrollentry.setSign(state);
          checkrollentry.setChecked(false);
          checkrollentry.setUploadCheckIn(false);
        }
      }
      break;
    default:
        break;
    }
  }
  private void getclasslist() {
    // Uses the roll stored by an earlier check-in upload if there is one; otherwise it builds one
    // entry per stored classmate with no marks and the current sign.
    checkrolllist = db. queryCheckRoll();
    LeBaoBeiApp app = (LeBaoBeiApp) getApplication();
    // Classmates are kept in a per-user database under the app's files directory.
    DbUtils dbUtils = DbUtils.create(getApplicationContext(),getFilesDir() + "/"+app.getUid(), "lbb");
    if (checkrolllist.size() == 0) {
      checkrolllist =  new ArrayList<CheckRollEntry>();
      List<Classmate> classmates = null;
      try {
        classmates = dbUtils.findAll(Classmate.class);
      } catch (DbException e) {
        e.printStackTrace();
      }
      // findAll gives null while the classmates' table is not yet stored.
      for (int i = 0; classmates != null && i < classmates.size(); i++) {
        CheckRollEntry checkRollEntry = new CheckRollEntry();
        checkRollEntry.setClassmate(classmates.get(i));
        checkRollEntry.setChecked(false);
        checkRollEntry.setQingjiachecked(false);
        checkRollEntry.setSign(state);
        checkRollEntry.setComid(app.getComid());
        checkrolllist.add(checkRollEntry);
      }
    }
  }

  /**
   * Counts the reply and updates the entry's uploaded flag before messaging the handler, so the
   * handler's sum check sees the new count; a failure also records the child's name for the
   * summary.
   */
  private void sendKaoQing(final int position,RequestParams params, String url) {
    HttpUtils utils = new HttpUtils();
    utils.send(HttpRequest.HttpMethod.POST, url, params,new RequestCallBack<String>() {

      @Override
      public void onFailure(HttpException error, String msg) {
        uploadFailCount++;
        checkrolllist.get(position).setUploadCheckIn(false);
        failList.add(checkrolllist.get(position).getClassmate().getBabyname());
        handler.sendEmptyMessage(UPLOADFAIL);
      }

      @Override
      public void onSuccess(ResponseInfo<String> responseInfo) {
        uploadSuccessCount++;
        checkrolllist.get(position).setUploadCheckIn(true);
        handler.sendEmptyMessage(UPLOADSUCCESS);
      }
    });
  }
  private String getFailname(){
    // Joins the failed names with commas, and `deleteCharAt` removes the trailing one; for
    // example, "A,B," becomes "A,B" before the retry hint. It is called only when `failList` is
    // not empty.
    StringBuffer failname = new StringBuffer("上传失败的宝宝数据：");
    for (int i = 0; i < failList.size(); i++) {
      failname.append(failList.get(i)+",");
    }
    failname.deleteCharAt(failname.length()-1);
    failname.append("。请再次点击“完成”按钮提交数据");
    return failname.toString();
  }

  private void uploadDown() {
    bar.setVisibility(View.GONE);
    if (failList.size() <= 0) {
      tip.setText("数据上传完成");
    } else {
      tip.setText(getFailname());
    }
    // Replaces the stored roll: it is saved again only in check-in mode, so a check-out batch
    // leaves nothing stored.
    db.deleteCheckRoll();
    if (state == CheckRollEntry.CHECKIN) {
      db.insertCheckRoll(checkrolllist);
    }
    // Leaves the result text on screen for one second before `UPLOADDOWN` closes the dialog and
    // refreshes the list.
    new Thread() {
      public void run() {
        try {
          Thread.sleep(1000);
          handler.sendEmptyMessage(UPLOADDOWN);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

      };
    }.start();
  }
}
