/*
 * Instance wrapper over Log.i with the fixed tag bizhi; callers need an object to log.
 */
package com.next.flex.bizhi.utils;

import android.util.Log;

public class LogUtil {
	private static final String TAG = "bizhi";

	public void i(String msg) {
		Log.i(TAG, msg);
	}
}
