// Stand-in for the Tencent app-store self-update SDK's listener (an outside update service).
package com.tencent.tmassistantsdk.selfUpdateSDK;

public interface ITMSelfUpdateSDKListener {
	void OnCheckNeedUpdateInfo(TMSelfUpdateSDKUpdateInfo updateInfo);

	void OnDownloadAppProgressChanged(long newFileSize, long totalFileSize);

	void OnDownloadAppStateChanged(int downloadStateCode, int errorCode, String errorMessage);

	void OnDownloadYYBProgressChanged(String downloadTaskId, long yybCurrentDownloadSize, long yybTotalSize);

	void OnDownloadYYBStateChanged(String downloadTaskId, int yybDownloadStateCode, int yybErrorCode, String yybErrorMessage);
}
