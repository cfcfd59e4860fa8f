/*
 * Turns a list of BBSComment replies into single-line text rows that color the names involved. The
 * two-argument constructor stores the list and reads the image width from the application. getView
 * recycles row views through the Comments holder kept in each view's tag, then hands the row's
 * TextView to setContent. Subclasses reuse the holder and context and may supply their own data
 * through the no-argument constructor.
 */
package com.lanronex.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.BBSComment;
import com.lanronex.utils.StringUtils;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	
	/**
	 * Read from the app in the two-argument constructor; stays 0 when the no-argument constructor
	 * is used.
	 */
	protected int imageWidth;
	
	/**
	 * View holder kept in each row's tag so findViewById runs once per inflated view; this class
	 * fills only content.
	 */
	protected class Comments {
		public Comments() {
		}

		ImageView header;
		TextView uname;
		TextView type;
		TextView time;
		TextView content;
		
	}

	private ArrayList<BBSComment> comments;
	
	protected Context context;
	
	public CommentAdapter(){
		
	}
  	
	public CommentAdapter(Context context, ArrayList<BBSComment> comments) {
		
		this.comments=comments;
		this.context=context;
		LeBaoBeiApp app = (LeBaoBeiApp) context.getApplicationContext();
		imageWidth=app.gethWidth();
		
	}
	
	@Override
	public int getCount() {
		return comments.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		Comments comments;
		if(convertView==null){
			convertView =View.inflate(context, R.layout.layout_dynamic_baobaozhuye_comments_item, null);
			comments = new Comments();
			comments.content = (TextView) convertView.findViewById(R.id.baobaozhuye_comment_content);
			convertView.setTag(comments);
		}else {
			comments =(Comments) convertView.getTag();
		}
		
		setContent(position, comments.content);
		return convertView;
	}

	/**
	 * 根据参数，修改textview的内容
	 * @param pos 评论的位置
	 * @param tx 传进来当前所需要修改的textview
	 */
	protected void setContent(int pos,TextView tx){
		
		SpannableString key;
		ForegroundColorSpan color;
		String addname=null;
		
		
	  // A non-null commenter uid marks a plain comment. The colored name plus ":" is shown,
	  // followed by the processed content.
	  if(comments.get(pos).getCommentuid()!=null){
		    addname = comments.get(pos).getCommentuname()+":";
			key = new SpannableString(addname);
			color = new ForegroundColorSpan(Color.parseColor("#FF9800"));
			
			key.setSpan(color, 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tx.setText(key);
			tx.append(StringUtils.replaceHtmlChart(comments.get(pos).getContent()));
		}else{
			String namef=comments.get(pos).getCommentuname();
			String nameb = comments.get(pos).getContent().substring(2, comments.get(pos).getContent().indexOf(":"));
			
			ForegroundColorSpan colorf = new ForegroundColorSpan(Color.parseColor("#FF9800"));
			ForegroundColorSpan colorb = new ForegroundColorSpan(Color.parseColor("#FF9800"));			
			SpannableString keyf = new SpannableString(namef);
			SpannableString keyb = new SpannableString(nameb);
			keyf.setSpan(colorf, 0, namef.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			keyb.setSpan(colorb, 0, nameb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			
			tx.setText(keyf);
			tx.append("回复");
			tx.append(keyb);
			String temp = comments.get(pos).getContent().substring(comments.get(pos).getContent().indexOf(":"));
			
			tx.append(temp);		
		}
	}


}
