/*
 * Builds the settings tab. It inflates the tab's layout, sends every menu row's click to one
 * shared dispatcher, and runs a timed task that moves a ViewPager forward. onCreateView sets the
 * activity and pager fields, and it runs before onStart and before any click. The dispatcher
 * either opens a settings screen, sends a shortcut broadcast or opens a web page in a browser. A
 * single-thread scheduler, created in onStart and shut down in onStop, posts messages to a
 * main-thread Handler, and only that Handler changes the pager's page.
 */
package com.next.flex.bizhi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.setting.AutoChange;
import com.next.flex.bizhi.activity.setting.Lock;
import com.next.flex.bizhi.activity.setting.MyBizhi;
import com.next.flex.bizhi.activity.setting.Other;
import com.next.flex.bizhi.activity.setting.Shake;
import com.next.flex.bizhi.activity.setting.ShortcutUtils;
import com.next.flex.bizhi.activity.setting.Source;
import com.next.flex.bizhi.mycarema.MyCamera;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SettingFragment extends Fragment {
	private Activity activity;
	private View view;
	String[] barnerUrls;
	private ViewPager viewPager;
	private List<ImageView> imageViews;
	private List<View> dots;
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	LinearLayout menu_lock_paper, menu_auto_paper, menu_change_paper_one_key,
			menu_paper_source, menu_mybizhi, menu_other, menu_feedback,menu_myphotoalbum;
	LinearLayout menu_shake, menu_share, menu_360zhushou;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		// The view is inflated with no parent, so the root's layout parameters from the XML are
		// not applied; the fragment system attaches the returned view.
		view = View.inflate(getActivity(), R.layout.settings_tab, null);	
		// initViews runs before the rows are wired so that viewPager and dots are already set when
		// onStart's timer begins.
		initViews(view);
		menu_lock_paper = (LinearLayout) view.findViewById(R.id.menu_lock_paper);
		// Each row gets its own CustomItemClick instance; the class holds no state, so this
		// behaves the same as one shared listener.
		menu_lock_paper.setOnClickListener(new CustomItemClick());
		menu_auto_paper = (LinearLayout) view.findViewById(R.id.menu_auto_paper);
		menu_auto_paper.setOnClickListener(new CustomItemClick());
		menu_shake = (LinearLayout) view.findViewById(R.id.menu_shake);
		menu_shake.setOnClickListener(new CustomItemClick());
		menu_paper_source = (LinearLayout) view.findViewById(R.id.menu_paper_source);
		menu_paper_source.setOnClickListener(new CustomItemClick());
		menu_mybizhi = (LinearLayout) view.findViewById(R.id.menu_mybizhi);
		menu_mybizhi.setOnClickListener(new CustomItemClick());
		menu_other = (LinearLayout) view.findViewById(R.id.menu_other);
		menu_other.setOnClickListener(new CustomItemClick());
		menu_feedback = (LinearLayout) view.findViewById(R.id.menu_feedback);
		menu_feedback.setOnClickListener(new CustomItemClick());
		menu_change_paper_one_key = (LinearLayout) view	.findViewById(R.id.menu_change_paper_one_key);
		menu_change_paper_one_key.setOnClickListener(new CustomItemClick());
		menu_myphotoalbum = (LinearLayout) view.findViewById(R.id.menu_myphotoalbum);
		menu_myphotoalbum.setOnClickListener(new CustomItemClick());
		return view;
	}
	
	/**
	 * Routes by the clicked view's id, and ids not listed fall to default and do nothing. Every
	 * branch except the shortcut starts a screen from the activity captured in onCreateView.
	 */
	private class CustomItemClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_lock_paper:
				startActivity(new Intent(activity, Lock.class));
				break;
			case R.id.menu_auto_paper:
				startActivity(new Intent(activity, AutoChange.class));
				break;
			case R.id.menu_shake:
				startActivity(new Intent(activity, Shake.class));
				break;
			case R.id.menu_change_paper_one_key:
				addShortcut2Desktop();
				break;
			case R.id.menu_paper_source:
				startActivity(new Intent(activity, Source.class));
				break;
			case R.id.menu_mybizhi:
				startActivity(new Intent(activity, MyBizhi.class));
				break;
			case R.id.menu_myphotoalbum:
				// The static flag is set before startActivity, so it is already true when MyCamera
				// begins.
				AppApplication.isRun = true;
				startActivity(new Intent(activity, MyCamera.class));
				break;
			case R.id.menu_feedback:
				// An implicit VIEW intent lets the system pick whichever app handles this http
				// link, usually a browser.
				Uri uri = Uri.parse("http://wallpaper-feedback.example/feed.php");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(it);
				break;
			case R.id.menu_other:
				startActivity(new Intent(activity, Other.class));
				break;

			default:
				break;
			}
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
	};
	/**
	 * Collects the two indicator dot views in order, v_dot0 at index 0 and v_dot1 at index 1.
	 */
	private void initViews(View view) {
		viewPager = (ViewPager) view.findViewById(R.id.vp);
		dots = new ArrayList<View>();
		dots.add(view.findViewById(R.id.v_dot0));
		dots.add(view.findViewById(R.id.v_dot1));

	}
	
	@Override
	public void onStart() {
		// A new executor is made on each start because a shut-down executor cannot be reused; the
		// first tick comes 1 second after start, then one every 2 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 2,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	public void onStop() {
		// shutdown stops further ticks but does not interrupt one already running, which may still
		// post a last message.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	// Advances the pager index and asks the UI thread to show that page
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (viewPager) {
				System.out.println("currentItem: " + currentItem);
				currentItem = (currentItem + 1) % imageViews.size();
				// The message carries no data; the handler reads currentItem itself on the main
				// thread, because only that thread may change views.
				handler.obtainMessage().sendToTarget();
			}
		}

	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
	 * handleMessage runs there.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};
	
	/**
	 * ShortcutUtils builds the intent and it goes out as a broadcast; whichever receiver, such as
	 * a launcher, handles it creates the shortcut, and nothing here checks the outcome.
	 */
	private void addShortcut2Desktop() {
	    activity.sendBroadcast(ShortcutUtils.getShortcutToDesktopIntent(activity));
	}
}
