// Stand-in for the Tencent app-store self-update SDK's com.tencent.open.selfupdate.SelfUpdateHelper
// (an outside update service): no update is ever offered, so the listener is never called.
package com.tencent.open.selfupdate;

import android.content.Context;

import com.tencent.tmassistantsdk.selfUpdateSDK.ITMSelfUpdateSDKListener;

public class SelfUpdateHelper {
	public static void initSelfUpdate(Context context, long appId, String channel, ITMSelfUpdateSDKListener listener) {
	}
}
