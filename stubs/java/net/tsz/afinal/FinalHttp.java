// Replacement for the afinal library's net.tsz.afinal.FinalHttp (not served by any registry we reach):
// a real asynchronous HTTP GET (java.net.HttpURLConnection, so the JVM's http.proxyHost/http.proxyPort
// apply) whose result is handed to the AjaxCallBack on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
	private static final int TIMEOUT = 10 * 1000;

	public void get(String url, AjaxParams params, final AjaxCallBack<String> callBack) {
		final String fullUrl;
		if (params == null || params.getParamString().length() == 0) {
			fullUrl = url;
		} else {
			fullUrl = url + (url.contains("?") ? "&" : "?") + params.getParamString();
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(fullUrl).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					final int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						final String msg = conn.getResponseMessage();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callBack.onFailure(new IOException("HTTP " + code + " " + msg), code, msg);
							}
						});
						return;
					}
					final String body = read(conn.getInputStream());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(body);
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, 0, e.getMessage());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
