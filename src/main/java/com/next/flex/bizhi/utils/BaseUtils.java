/*
 * Reads and writes strings in one private SharedPreferences file named cookie; getIMEI uses it to
 * keep a generated device id across runs, and showToast goes through AppApplication.context, which
 * must be set first.
 */
package com.next.flex.bizhi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import com.next.flex.bizhi.AppApplication;

import java.util.UUID;

public class BaseUtils {

	/**
	 * Returns the stored value of key, or "" when none is stored.
	 */
	public static String getCookie(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}

	public static void setCookie(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("cookie", Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes before returning, so the value is stored even if the process ends right
		// after.
		editor.commit();
	}

	/**
	 * The id of this device the requests send: the ANDROID_ID, or, where there is none, an id made
	 * once and stored.
	 */
	public static String getIMEI(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null) {
			id = getCookie(context, "imei");
			// An empty stored value counts as none, so a UUID is made once and every later call
			// returns it.
			if (id.length() == 0) {
				id = UUID.randomUUID().toString();
				setCookie(context, "imei", id);
			}
		}
		return id;
	}

	public static void showToast(String text, int duration) {
		Toast.makeText(AppApplication.context, text, duration).show();
	}
}
