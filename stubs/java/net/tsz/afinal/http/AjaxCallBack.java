// Replacement for the afinal library's net.tsz.afinal.http.AjaxCallBack (not served by any registry we reach):
// FinalHttp calls one of these two methods on the main thread when a request ends.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	// The request got status 200; t is the response body.
	public void onSuccess(T t) {
	}

	// The request failed: errorNo is the HTTP status (0 for an I/O error), strMsg the reason.
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
