/*
 * Shows two fragments for one catalog key in a swipeable ViewPager: a hot list at page 0 and a
 * sub-catalog list at page 1, each given the key from the launching intent. Two radio buttons jump
 * to their page, and a swipe checks the matching button. A thin indicator image, a third of the
 * screen wide, slides between tab positions with a 300 ms animation. initImage must run before
 * initViews, since the page-change listener reads the indicator width when it is created.
 */
package com.next.flex.bizhi.activity;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.next.flex.bizhi.R;
import com.next.flex.bizhi.fragment.SubCatalogFragment;
import com.next.flex.bizhi.fragment.SubHotFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SubCatalogActivity extends FragmentActivity {
	private ArrayList<Fragment> views = new ArrayList<Fragment>();
	private Context mContext;
	private ViewPager viewPager;
	/**
	 * Catalog key from the intent extra "key"; it is copied into both fragments before they join
	 * the pager.
	 */
	private String key;
	private RadioButton radio_subhot;
	private RadioButton radio_subcatalog;
	private ImageView imageView;// 动画图片
	private int bmpw;// 动画图片宽度
	private int offset;// 动画跳过的图片宽度
	private int currIndex = 0;// 当前选中的Fragment
	private TextView catalog_title;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		key = getIntent().getStringExtra("key");
		this.setContentView(R.layout.activity_sub_catalog);
		
		// Order matters: PageChangeLisener, built in initViews, captures bmpw in its field
		// initializers, so calling initViews first would freeze the slide distance at 0.
		initImage();
		initViews();
	}

	public void BackClicked(View v){
		finish();
	}
	
	private void initViews() {
		catalog_title = (TextView) findViewById(R.id.catalog_title);
		String name = getIntent().getStringExtra("name");
		catalog_title.setText(name);
		radio_subhot = (RadioButton) findViewById(R.id.subhot);
		radio_subcatalog = (RadioButton) findViewById(R.id.subcatalog);
		
 		SubHotFragment hotview = new SubHotFragment();
		hotview.key = key;
		SubCatalogFragment catalogview = new SubCatalogFragment();
		catalogview.key = key;
		views.add(hotview);
		views.add(catalogview);
		
		viewPager = (ViewPager) findViewById(R.id.content_frame);
		// The adapter reads the same views list, so both fragments must be added before this line;
		// the pager index equals the list index.
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeLisener());

		radio_subhot.setOnClickListener(new MyOnClickListener(0));
		radio_subcatalog.setOnClickListener(new MyOnClickListener(1));

		// Checks the first tab directly, because setCurrentItem(0) ran before the listener was
		// attached and so did not sync the buttons.
		radio_subhot.setChecked(true);
	}

	private void initImage() {
		imageView = (ImageView) findViewById(R.id.image1);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int w = dm.widthPixels;// 获取分辨率宽度
		// A third of the width, e.g. a screen 1080 px wide gives bmpw = 360.
		bmpw = w / 3;// 图片宽度
		Log.e("width", ""+w+":"+bmpw);
		ViewGroup.LayoutParams para = imageView.getLayoutParams();
		// Two density-independent pixels tall, e.g. 6 px at density 3.
		para.height = (int)(2 * dm.density);
		para.width = w / 3;
		imageView.setLayoutParams(para);
		
		Matrix matrix = new Matrix();
		// offset is never assigned in this class, so it stays 0 and the matrix leaves the image at
		// the left edge.
		matrix.postTranslate(offset, 0);

		imageView.setImageMatrix(matrix);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);// 友盟统计
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);// 友盟统计
	}
	
	/**
	 * ViewPager适配器
	 * 
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> views;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
			// Shares the activity's list by reference; position 0 is the hot fragment and position
			// 1 the catalog fragment.
			views = SubCatalogActivity.this.views;
		}

		@Override
		public Fragment getItem(int arg0) {
			return views.get(arg0);
		}

		@Override
		public int getCount() {
			return views.size();
		}

	}

	/**
	 * 按钮图片及监听器设置
	 * 
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		public void onClick(View v) {
			// Only moves the pager; the indicator and the button state are updated in
			// onPageSelected when the page actually changes.
			viewPager.setCurrentItem(index);

		}
	};

	/**
	 * 页卡切换监听
	 * 
	 */
	class PageChangeLisener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between tab positions, fixed when the listener is created; with offset 0 it
		 * equals bmpw, e.g. 360 px.
		 */
		int one = offset * 2 + bmpw;// 页卡1 -> 页卡2 偏移量
		int two = offset * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}
		
		@Override
		public void onPageSelected(int arg0) {
			// Slides from the old tab to the new one, e.g. going from page 0 to page 1 with one =
			// 360 moves the image from x 0 to x 360; currIndex must still hold the old page at
			// this point.
			Animation animation = new TranslateAnimation(one * currIndex, one
					* arg0, 0, 0);
			// Updated only after the animation's start point is built, so the next change starts
			// from this page.
			currIndex = arg0;
			// A swipe selects the page too, so the tab buttons follow it.
			if (arg0 == 0) {
				radio_subhot.setChecked(true);
			} else {
				radio_subcatalog.setChecked(true);
			}
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			imageView.startAnimation(animation);
		}
	}
}
