/*
 * Turns name/value pairs into a URL-encoded form body and posts it over HttpURLConnection,
 * returning the response text or null on any I/O failure.
 */
package com.zalrovik.kodpluginlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class Utils {
	/** The URL-encoded form body of the pairs. */
	public static String createBuff(List<NameValuePair> valuePairs) {
		StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair pair : valuePairs) {
				// The '&' goes only between pairs; an empty list gives an empty body.
				if (sb.length() > 0) sb.append('&');
				// URLEncoder writes spaces as '+', so the pair ("a b", "x&y") becomes a+b=x%26y.
				sb.append(URLEncoder.encode(pair.name, "UTF-8")).append('=').append(URLEncoder.encode(pair.value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/** Sends the body with the method and returns the response body, or null when the request fails. */
	public static String sendHttp(String body, String url, String method) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(body.getBytes("UTF-8"));
			os.close();

			// An HTTP error status makes getInputStream throw, so such requests also return null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = is.read(buffer)) != -1; ) {
				response.write(buffer, 0, n);
			}
			is.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return response.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
