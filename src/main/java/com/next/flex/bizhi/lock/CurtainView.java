package com.next.flex.bizhi.lock;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * The lock screen's curtain. Its content follows the finger down, as the lock screen's down arrow
 * shows; letting go beyond a third of its height sends message 1 (unlock) to the main handler, a
 * shorter pull springs back. Sideways moves and taps stay with the children.
 */
public class CurtainView extends RelativeLayout {

	private Handler mMainHandler;
	private Activity mActivity;
	private int mTouchSlop;
	private float mDownX, mDownY;

	public CurtainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMainHandler(Handler handler) {
		mMainHandler = handler;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			// Only a mostly downward move is taken from the children.
			return dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			return true;
		}
		int distance = Math.max(0, (int) (ev.getY() - mDownY));
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			scrollTo(0, -distance);
			break;
		case MotionEvent.ACTION_UP:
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
