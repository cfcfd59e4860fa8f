/*
 * Turns face tags in chat text into inline pictures. The singleton's map from tag to drawable id
 * is filled from the "face" asset on first use by getExpressionString. That method then finds each
 * bracketed run with TAG and covers the known ones with a 24dp ImageSpan; unknown tags stay as
 * text.
 */
package com.lanronex.chatface;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.lanronex.appteacher.R;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the face tags of a chat text (such as "[微笑]") as their pictures. The asset "face" holds
 * one face a line: "drawable name,tag".
 */
public class FaceConversionUtil {
	/**
	 * An opening bracket, one or more characters that are neither bracket, then a closing bracket;
	 * in "[[a]" only "[a]" matches.
	 */
	private static final Pattern TAG = Pattern.compile("\\[[^\\[\\]]+\\]");
	private static FaceConversionUtil instance;
	/** tag -> drawable id */
	private HashMap<String, Integer> faces = new HashMap<String, Integer>();

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/** Reads the face table from the asset "face". */
	public void getFileText(Context context) {
		List<String> lines = FileUtils.getFaceFile(context);
		if (lines == null) {
			return;
		}
		for (String line : lines) {
			int comma = line.indexOf(',');
			// Lines with no comma, or with a comma first and so an empty name, are skipped.
			if (comma <= 0) {
				continue;
			}
			try {
				// Finds the drawable by field name on R.drawable; a name with no such field
				// throws, and only that line is dropped.
				int id = R.drawable.class.getField(line.substring(0, comma).trim()).getInt(null);
				faces.put(line.substring(comma + 1).trim(), id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** The text with every known face tag drawn as its picture, about 24dp high. */
	public SpannableString getExpressionString(Context context, String str) {
		if (faces.isEmpty()) {
			getFileText(context);
		}
		SpannableString spannable = new SpannableString(str);
		// The size is scaled by screen density: at density 2.0 the pictures are 48 px square.
		int size = (int) (24 * context.getResources().getDisplayMetrics().density);
		Matcher m = TAG.matcher(str);
		while (m.find()) {
			Integer id = faces.get(m.group());
			if (id == null) {
				continue;
			}
			Drawable d = context.getResources().getDrawable(id);
			d.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(d), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
