// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent (an outside analytics
// service): sessions are reported to nobody.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
