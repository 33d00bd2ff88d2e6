/*
 * Hands a fixed list of ready-made views to a ViewPager, adding each to the container when the
 * pager asks for its position and removing it on destroy; each view also serves as its page's key
 * object.
 */
package com.next.flex.bizhi.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.next.flex.bizhi.activity.MainActivity;

import java.util.List;

/**
 * Pages the guide views of the first launch. A tap on the last page opens MainActivity and
 * closes the guide.
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<View> views;
	private Activity activity;

	public ViewPagerAdapter(List<View> views, Activity activity) {
		this.views = views;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself, so identity is all the pager needs to match a
		// page to its view.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view, 0);
		// Only the last page gets a listener, so taps on earlier pages do nothing; it is set again
		// whenever that page is instantiated.
		if (position == views.size() - 1) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, MainActivity.class));
					activity.finish();
				}
			});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(views.get(position));
	}
}
