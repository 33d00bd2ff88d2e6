/*
 * Main tabbed screen. onCreate stores display metrics in static AppApplication fields, registers
 * the activity with ActivityManager, starts an update check, starts BizhiService and sets up
 * self-update with selfupdateListener. It then builds a ViewPager of three fragments whose pages
 * are chosen by three radio buttons, while a thin indicator image one third of the screen wide
 * slides under the selected tab. A second back press within 2 s closes every activity
 * ActivityManager holds.
 */
package com.next.flex.bizhi.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.next.flex.bizhi.ActivityManager;
import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.fragment.CatalogFragment;
import com.next.flex.bizhi.fragment.HotFragment;
import com.next.flex.bizhi.fragment.SettingFragment;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.utils.BaseUtils;
import com.tencent.open.selfupdate.SelfUpdateHelper;
import com.tencent.tmassistantsdk.selfUpdateSDK.ITMSelfUpdateSDKListener;
import com.tencent.tmassistantsdk.selfUpdateSDK.TMSelfUpdateSDK;
import com.tencent.tmassistantsdk.selfUpdateSDK.TMSelfUpdateSDKUpdateInfo;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	private ViewPager viewPager;
	private RadioButton radio_hot, radio_catalog, radio_setting;
	private ImageView imageView;
	/**
	 * Page fragments in tab order; ViewPagerAdapter reads this same list, so its order fixes the
	 * page indexes 0, 1 and 2 used by the radio buttons.
	 */
	private ArrayList<Fragment> views = new ArrayList<Fragment>();
	private Fragment view1, view2, view3;
	/**
	 * Left margin of the indicator, added twice into each page step; nothing in this class changes
	 * it from 0.
	 */
	private int offset = 0;
	/**
	 * Page the indicator currently sits under, used as the start point of the next slide
	 * animation.
	 */
	private int currIndex = 0;
	/**
	 * Indicator width in pixels, one third of the screen width, set by initImage.
	 */
	private int bmpw = 0;
	/**
	 * Time in ms of the last back press that showed the exit hint; 0 until the first press.
	 */
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getDeviceInfo();
		// Registering here lets onKeyDown close this activity together with the others through
		// finishActivities.
		ActivityManager.getInstance().add(this);

		// Lets the update check run on any network, not only wifi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		Intent intent = new Intent();
		intent.setClass(this, BizhiService.class);
		startService(intent);

		// initImage must run before initViews: PageChangeLisener, created in initViews, copies
		// bmpw into its step when constructed, so in the reverse order the step would be 0 and the
		// indicator would never move.
		initImage();
		initViews();
		// self-update app id (placeholder)
		SelfUpdateHelper.initSelfUpdate(getApplicationContext(), 0L, "", selfupdateListener);
	}

	/**
	 * Runs first in onCreate so the static size fields are filled before the fragments are
	 * created.
	 */
	private void getDeviceInfo() {
		// 直接创建一个DisplayMetrics每一个
		DisplayMetrics metric = new DisplayMetrics();
		// 给DisplayMetrics对象设置值
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// 从DisplayMetrics中取值
		AppApplication.width = metric.widthPixels; // 屏幕宽度（像素）
		AppApplication.height = metric.heightPixels; // 屏幕高度（像素）
		AppApplication.density = metric.density; // 屏幕密度（0.75 / 1.0 /
													// 1.5）
		AppApplication.densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 /
														// 213）
	}

	/**
	 * Ties a radio button to a fixed page index; setCurrentItem then fires onPageSelected, which
	 * moves the indicator.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			this.index = position;
		}

		public void onClick(View v) {
			viewPager.setCurrentItem(index);
		}
	}

	private void initViews() {
		radio_hot = (RadioButton) findViewById(R.id.hot);
		radio_catalog = (RadioButton) findViewById(R.id.catalog);
		radio_setting = (RadioButton) findViewById(R.id.setting);
		view1 = new HotFragment();
		view2 = new CatalogFragment();
		view3 = new SettingFragment();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		viewPager = (ViewPager) findViewById(R.id.content_frame);
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeLisener());
		radio_hot.setOnClickListener(new MyOnClickListener(0));
		radio_catalog.setOnClickListener(new MyOnClickListener(1));
		radio_setting.setOnClickListener(new MyOnClickListener(2));
		// Matches page 0, which the pager shows first.
		radio_hot.setChecked(true);
	}

	private void initImage() {
		imageView = (ImageView) findViewById(R.id.image1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int w = dm.widthPixels;
		
		// For example a 1080 px wide screen gives bmpw 360, one slot per tab.
		bmpw = w / 3;
		Log.e("width",w+":"+bmpw);

		ViewGroup.LayoutParams para = imageView.getLayoutParams();
		// The bar is 2 dp tall converted to pixels, e.g. 3 px at density 1.5.
		para.height = (int) (2 * dm.density);
		para.width = w / 3;
		imageView.setLayoutParams(para);
		
		Matrix matrix = new Matrix();
		// With offset 0 this translation leaves the image at the left edge, under the first tab.
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);
		
	}

	class PageChangeLisener implements OnPageChangeListener {
		/**
		 * Step in pixels between neighbouring tabs, fixed when the listener is created; with
		 * offset 0 and bmpw 360 it is 360.
		 */
		int one = offset * 2 + bmpw;
		int two = offset * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// Slides from the old tab's slot to the new one, e.g. from page 0 to page 2 with a 360
			// px step it goes from 0 to 720 px.
			Animation animation = new TranslateAnimation(one * currIndex, one
					* position, 0, 0);
			// Updated at once so the next selection starts from this page even if this animation
			// is still running.
			currIndex = position;
			// Keeps the indicator at the end position; without it the view would jump back to its
			// layout position after 300 ms.
			animation.setFillAfter(true);
			animation.setDuration(300);
			imageView.startAnimation(animation);
		}
	}

	class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Same list object as the activity's, so getItem hands back the fragments created in
		 * initViews rather than new ones.
		 */
		private List<Fragment> views = MainActivity.this.views;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Fragment getItem(int position) {
			return views.get(position);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// firstTime starts at 0, so the first back press always shows the hint and records the
			// time. A second press within 2000 ms closes every activity held by ActivityManager.
			if ((System.currentTimeMillis() - firstTime) > 2000) {
				BaseUtils.showToast("再按一次退出程序", Toast.LENGTH_LONG);
				firstTime = System.currentTimeMillis();
			} else {
				ActivityManager.getInstance().finishActivities();
			}
		} else {
			// Other keys keep default handling; returning true above consumes back, so the default
			// finish on back does not happen.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library records this screen's session.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * All callbacks do nothing. As a field initializer it exists before onCreate passes it to
	 * initSelfUpdate, and onDestroy hands the same instance back to release it.
	 */
	private ITMSelfUpdateSDKListener selfupdateListener = new ITMSelfUpdateSDKListener() {

		@Override
		public void OnDownloadYYBStateChanged(String downloadTaskId, int yybDownloadStateCode, int yybErrorCode,
				String yybErrorMessage) {
			
		}

		@Override
		public void OnDownloadYYBProgressChanged(String downloadTaskId, long yybCurrentDownloadSize,
				long yybTotalSize) {
			
		}

		@Override
		public void OnDownloadAppStateChanged(int downloadStateCode, int errorCode, String errorMessage) {
			
		}

		@Override
		public void OnDownloadAppProgressChanged(long newFileSize, long totalFileSize) {
			
		}

		@Override
		public void OnCheckNeedUpdateInfo(TMSelfUpdateSDKUpdateInfo updateInfo) {
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TMSelfUpdateSDK.getInstance().destroySelfUpdateSDK(selfupdateListener);
	}
	}
