/*
 * Wires a PullDown into the layout: onInterceptTouchEvent lets it decide when a gesture leaves the
 * children, and onTouchEvent scrolls the content by the pulled distance until the release either
 * reports an unlock or snaps back. An unlock can only be reported once setMainHandler has been
 * called; setActivity just stores its argument.
 */
package com.next.flex.bizhi.lock;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.next.flex.bizhi.views.PullDown;

/**
 * The lock screen's curtain. Its content follows the finger down, as the lock screen's down arrow
 * shows; letting go beyond a third of its height sends message 1 (unlock) to the main handler, a
 * shorter pull springs back. Sideways moves and taps stay with the children.
 */
public class CurtainView extends RelativeLayout {

	private Handler mMainHandler;
	private Activity mActivity;
	private final PullDown mPull;

	public CurtainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPull = new PullDown(context);
	}

	public void setMainHandler(Handler handler) {
		mMainHandler = handler;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPull.intercepts(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Computed before the switch so that an ACTION_DOWN reaching here resets PullDown's start
		// point first.
		int distance = mPull.distance(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			// A negative scroll moves the content down with the finger; distance is never below 0,
			// so it never moves up.
			scrollTo(0, -distance);
			break;
		case MotionEvent.ACTION_UP:
			// Example: in a 1200 px tall view a release 401 px down unlocks, 400 px springs back;
			// with no handler set it always springs back.
			if (distance > getHeight() / 3 && mMainHandler != null) {
				mMainHandler.sendEmptyMessage(1);
			} else {
				scrollTo(0, 0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			scrollTo(0, 0);
			break;
		}
		return true;
	}
}
