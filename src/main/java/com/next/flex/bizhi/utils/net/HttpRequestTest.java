/*
 * Builds the category URL by plain concatenation, reads the whole reply into memory in 1 KB chunks
 * and decodes it as UTF-8.
 */
package com.next.flex.bizhi.utils.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous request for threads that are not the main thread.
 */
public class HttpRequestTest {

	/**
	 * Returns the server's JSON reply with the wallpapers of category key.
	 */
	public String testSendGetRequest(String key, String imei) throws IOException {
		URL url = new URL("http://wallpaper-api.example/action/?act=bz.wallpaper.category.get&category="
				+ key + "&page=0&pagesize=200&imei=" + imei);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		// The 5 s limit applies to each read; a timeout, or an error status at getInputStream,
		// reaches the caller as an IOException.
		conn.setReadTimeout(5000);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		return new String(os.toByteArray(), "UTF-8");
	}
}
