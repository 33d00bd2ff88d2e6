// Stand-in for the Tencent open SDK's com.tencent.tauth.Tencent (QQ share service, not reachable here):
// the share is handed to nobody; it answers onComplete when the picture to share (the Bundle's
// imageLocalUrl) is a file that exists, onError otherwise.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;

public class Tencent {
	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		String path = params.getString("imageLocalUrl");
		if (path != null && new File(path).isFile()) {
			// The listener gets its answer before shareToQQ returns. The real SDK opens QQ and
			// answers only after QQ returns its result.
			listener.onComplete(new JSONObject());
		} else {
			listener.onError(new UiError(-1, "no picture to share", path));
		}
	}
}
