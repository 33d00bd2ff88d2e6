/*
 * Puts a header from pull_to_refresh_header above the visible area and drives it with a PullDown:
 * while the finger moves, the content scrolls down by half the pulled distance and the header text
 * switches between its pull and release labels as that offset crosses the header's height. A
 * release past that point shows the progress bar and the refreshing label and calls the listener;
 * a shorter release or a cancel scrolls back to 0.
 */
package com.next.flex.bizhi.pngviewpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.views.PullDown;

/**
 * A container whose content can be pulled down. The header waits just above the top edge;
 * letting go once the header is fully shown calls onRefresh. Sideways moves stay with the
 * children (the pager).
 */
public class PullToRefreshView extends FrameLayout {

	private View mHeaderView;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderTextView;
	private OnRefreshListener mOnRefreshListener;
	private final PullDown mPull;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPull = new PullDown(context);
		// attachToRoot false followed by addView: the frame supplies the LayoutParams, and the
		// header is added as a child only once.
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		addView(mHeaderView);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// super places every child at the top, header included; the next line then moves the
		// header to sit wholly above the top edge.
		super.onLayout(changed, left, top, right, bottom);
		// Above the top edge: only a pull (a negative scroll) brings it into view.
		mHeaderView.layout(0, -mHeaderView.getMeasuredHeight(), getWidth(), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mPull.intercepts(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Half the finger's way, so the content lags behind the finger.
		int offset = mPull.distance(ev) / 2;
		// offset > 0 keeps a header of height 0, before its first layout, from treating a bare
		// touch as past. Example: a 120 px header counts as past once the finger is 240 px below
		// its start.
		boolean past = offset > 0 && offset >= mHeaderView.getHeight();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollTo(0, -offset);
			mHeaderTextView.setText(past ? R.string.pull_to_refresh_release_down_label
					: R.string.pull_to_refresh_pull_down_label);
			break;
		case MotionEvent.ACTION_UP:
			// The content is not scrolled back here, so the header stays in view while the refresh
			// runs.
			if (past && mOnRefreshListener != null) {
				mHeaderProgressBar.setVisibility(View.VISIBLE);
				mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_down_label);
				mOnRefreshListener.onRefresh();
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
