// Stand-in for the Tencent open SDK's com.tencent.tauth.IUiListener (QQ share service): the answer to a share.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
