// Stand-in for the Tencent app-store self-update SDK's com.tencent.tmassistantsdk.selfUpdateSDK.TMSelfUpdateSDK
// (an outside update service): no update is ever offered, so there is nothing to release.
package com.tencent.tmassistantsdk.selfUpdateSDK;

public class TMSelfUpdateSDK {
	private static final TMSelfUpdateSDK INSTANCE = new TMSelfUpdateSDK();

	public static TMSelfUpdateSDK getInstance() {
		return INSTANCE;
	}

	public void destroySelfUpdateSDK(ITMSelfUpdateSDKListener listener) {
	}
}
