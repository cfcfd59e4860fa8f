/*
 * Shows a list of Comment objects, each as a row with the poster's avatar, name, time and HTML
 * content. It reuses the view holder and context field from CommentAdapter but keeps its own list,
 * so getCount is overridden to read that list. The constructor builds the image-loader options
 * once. getView then fills each row, getting the avatar URL from getHeaderimgurl, which searches
 * the user data held by LeBaoBeiApp.
 */
package com.lanronex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanronex.LeBaoBeiApp;
import com.lanronex.appteacher.R;
import com.lanronex.entrys.Classmate;
import com.lanronex.entrys.Comment;
import com.lanronex.entrys.Friend;
import com.lanronex.entrys.Teacher;
import com.lanronex.utils.Timeutil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BBSAdapter extends CommentAdapter {
	
private ArrayList<Comment> BBScomments;
	
	public BBSAdapter(Context context,  ArrayList<Comment> BBScomments) {
		
		this.context=context;
		this.BBScomments = BBScomments;
		initImageLoader();
	}
	
	@Override
	public int getCount() {
		return BBScomments.size();
	}
	
	private DisplayImageOptions options;
  	private ImageLoader imageLoader;
  	/**
  	 * Takes the shared ImageLoader singleton and sets options for it. Placeholders are shown while
  	 * loading, for an empty URI and on failure. Images are cached in memory and on disk and
  	 * decoded as RGB_565, which uses half the memory of ARGB_8888.
  	 */
  	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_default) // resource or drawable
		.showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
		.showImageOnFail(R.drawable.ic_error) // resource or drawable
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comments comments;
		// Only a newly inflated row caches its child views in a Comments holder stored as the tag.
		// It also makes the avatar square, using the app's hWidth for both sides. Recycled rows
		// skip this and read the holder back from the tag.
		if(convertView==null){
			convertView =View.inflate(context, R.layout.layout_comments_item, null);
			comments = new Comments();
			comments.header=(ImageView) convertView.findViewById(R.id.baobaozhuye_comments_pro);
			comments.uname = (TextView) convertView.findViewById(R.id.baobaozhuye_commenter);
			comments.type = (TextView) convertView.findViewById(R.id.baobaozhuye_commment_type);
			comments.time = (TextView) convertView.findViewById(R.id.baobaozhuye_comment_time);
			comments.content = (TextView) convertView.findViewById(R.id.baobaozhuye_comment_content);
			// The avatar's parent in this layout must be a RelativeLayout, or this cast throws
			// ClassCastException.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) comments.header.getLayoutParams();
			LeBaoBeiApp app = (LeBaoBeiApp) context.getApplicationContext();
			layoutParams.width=app.gethWidth();
			layoutParams.height = layoutParams.width;
			comments.header.setLayoutParams(layoutParams);
			convertView.setTag(comments);
		}else {
			comments =(Comments) convertView.getTag();
		}
		
		String uid = BBScomments.get(position).getAdduid();
		// An unknown poster yields null here, and the loader then shows its empty-URI drawable.
		String imgurl = getHeaderimgurl(uid);
		imageLoader.displayImage(imgurl, comments.header,options);
		comments.uname.setText(BBScomments.get(position).getAdduname());
		
		comments.time.setText(Timeutil.parseTime(BBScomments.get(position).getLasttime()));
		comments.content.setText(Html.fromHtml(BBScomments.get(position).getContent()));
		return convertView;
	}
	
	
	
	/**
	 * Checks the logged-in user's id first, then teachers, classmates and friends in that order,
	 * and returns the first match's image URL. It returns null when no list holds the id.
	 */
	protected String getHeaderimgurl(String uid) {
		LeBaoBeiApp app = (LeBaoBeiApp) context.getApplicationContext();
		String imgurl=null;
		if(app.getUid().equals(uid))
		imgurl = app.getImageUrl();
		else{
			
			if(app.getTeachers().size()>0){
				for(Teacher t : app.getTeachers()){
					if(t.getUid().equals(uid)){
						imgurl = t.getImageurl();
						return imgurl;
					}						
				}
			}
			if(app.getClassmates().size()>0){
				for(Classmate c : app.getClassmates()){
					if(c.getUid().equals(uid)){
						imgurl = c.getImageurl();
						return imgurl;
					}	
				}
			}
			if(app.getFriends().size()>0){
				for(Friend f : app.getFriends()){
					if(f.getUid().equals(uid)){
						imgurl = f.getImageurl();
						return imgurl;
					}	
				}
			}
		}
		return imgurl;
	}	
	
}
