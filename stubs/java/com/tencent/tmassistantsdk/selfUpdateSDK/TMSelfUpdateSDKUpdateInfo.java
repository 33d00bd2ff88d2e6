// Stand-in for the Tencent app-store self-update SDK's update description (an outside update service);
// none is ever made, since no update is offered.
package com.tencent.tmassistantsdk.selfUpdateSDK;

public class TMSelfUpdateSDKUpdateInfo {
}
