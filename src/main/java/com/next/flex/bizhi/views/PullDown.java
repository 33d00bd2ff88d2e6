/*
 * Keeps the start point of the current gesture: intercepts records it on ACTION_DOWN and, on
 * moves, weighs the vertical run against the touch slop and the sideways run; distance resets only
 * the vertical start on its own ACTION_DOWN and measures from there.
 */
package com.next.flex.bizhi.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A finger's pull down on a container (the preview's PullToRefreshView, the lock screen's
 * CurtainView): the container takes a mostly downward move from its children, and follows how far
 * below its down point the finger is.
 */
public class PullDown {

	private final int mTouchSlop;
	private float mDownX, mDownY;

	public PullDown(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** For onInterceptTouchEvent: true for a move mostly downward and past the touch slop. */
	public boolean intercepts(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			// Example: with a slop of 16, a move 30 down and 10 across is taken, while 30 down and
			// 40 across stays with the children.
			return dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX);
		}
		return false;
	}

	/** For onTouchEvent: how far below its down point the finger is (0 above it); a down starts anew. */
	public int distance(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
		}
		return Math.max(0, (int) (ev.getY() - mDownY));
	}
}
