// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Body parameters of a POST, sent form-encoded in UTF-8 (a name may be added twice). */
public class RequestParams {
	private final List<String[]> bodyParams = new ArrayList<String[]>();

	/**
	 * Only string body parameters exist here, while xUtils 2 also takes headers, query-string
	 * parameters and files.
	 */
	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	public byte[] toFormBody() {
		StringBuilder sb = new StringBuilder();
		try {
			for (String[] p : bodyParams) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=');
				if (p[1] != null)
					sb.append(URLEncoder.encode(p[1], "UTF-8"));
			}
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
