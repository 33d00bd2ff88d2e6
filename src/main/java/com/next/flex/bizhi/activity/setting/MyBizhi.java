/*
 * Hosts a two-page ViewPager, DownFragment then HisFragment, with two radio buttons and a thin
 * strip image that slides under the selected page. onCreate registers the activity with
 * ActivityManager, starts BizhiService, sizes the strip to half the screen width, then builds the
 * pages. Tapping a radio button moves the pager to its page. Any page selection, from a tap or a
 * swipe, animates the strip from the slot of currIndex to the new page's slot. The fragment list
 * is filled once in initViews and shared with the pager adapter.
 */
package com.next.flex.bizhi.activity.setting;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.next.flex.bizhi.ActivityManager;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.service.BizhiService;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MyBizhi extends FragmentActivity 
{
	private ViewPager viewPager;
	private RadioButton radio_hot,radio_catalog;
	private ArrayList<Fragment> views = new ArrayList<Fragment>();
	private Fragment view1;
	private Fragment view2;
	private ImageView imageView;
	private int offset = 0;// 动画图片偏移量
	private int currIndex = 0;// 当前页卡编号
	private int bmpw = 0;// 动画图片宽度

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_mybizhi);
		ActivityManager.getInstance().add(this);
		
		//启动壁纸服务
		Intent intent=new Intent();
		intent.setClass(this, BizhiService.class);
		startService(intent);
		// initImage must run first: PageChangeLisener computes its step from bmpw when it is
		// created, so a zero bmpw would leave the strip still.
		initImage();
		initViews();
	}

	private void initViews() 
	{
		radio_hot = (RadioButton) findViewById(R.id.hot);
		radio_catalog = (RadioButton) findViewById(R.id.catalog);
		view1 = new DownFragment();
		view2 = new HisFragment();
		views.add(view1);  
		views.add(view2);
		viewPager = (ViewPager) findViewById(R.id.content_frame);
		viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));
		// Page 0 is set before the listener is attached, so no strip animation runs for it.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeLisener());
		radio_hot.setOnClickListener(new MyOnClickListener(0));
		radio_catalog.setOnClickListener(new MyOnClickListener(1));
		radio_hot.setChecked(true);
	}

	/**
	 * 初始化底部画图片
	 */
	private void initImage()
	{
		imageView = (ImageView) findViewById(R.id.image1);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;// 按屏幕宽度分两份
		// A 1080-pixel-wide screen gives bmpw 540, both the strip's width and its step per page.
		bmpw = screenW/2;
		Log.e("width",screenW+":"+bmpw);
		ViewGroup.LayoutParams para = imageView.getLayoutParams();
		// Two density-independent pixels tall, e.g. 6 pixels on a density-3 screen.
		para.height = (int) (2*dm.density);
		para.width = screenW/2;
		imageView.setLayoutParams(para);
		Matrix matrix = new Matrix();
		// offset is 0 here, so the strip starts at the left edge.
		matrix.postTranslate(offset, 0);
		imageView.setImageMatrix(matrix);
	}

	/**
	 * 导航栏按钮监听事件
	 */
	public class MyOnClickListener implements View.OnClickListener
	{
		private int index = 0;
		public MyOnClickListener(int i) 
		{
			index = i;
		}
		@Override
		public void onClick(View v) 
		{
			viewPager.setCurrentItem(index);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**ViewPager布局适配器**/
	class ViewPagerAdapter extends FragmentPagerAdapter
	{
		private List<Fragment> views;
		public ViewPagerAdapter(FragmentManager fm) 
		{
			super(fm);
			// Holds the activity's own list, so that list must be filled before this adapter is
			// set on the pager.
			this.views = MyBizhi.this.views;
		}

		@Override
		public Fragment getItem(int arg0) 
		{
			return views.get(arg0);
		}

		@Override
		public int getCount() 
		{
			return views.size();
		}
	}

	/**
	 * 页卡滑动监听事件
	 */
	class PageChangeLisener implements ViewPager.OnPageChangeListener{
		/**
		 * Fixed at construction; with offset 0 it equals bmpw, e.g. 540.
		 */
		int one = offset * 2 + bmpw;// 页卡1 -> 页卡2 偏移量
		int two = offset * 2;// 页卡1 -> 页卡3 偏移量

		@Override
		public void onPageScrollStateChanged(int arg0) 
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{

		}

		@Override
		public void onPageSelected(int index) 
		{
			// Slides from one*currIndex to one*index: going from page 0 to page 1 on a 1080-pixel
			// screen moves the strip from 0 to 540.
			Animation animation = new TranslateAnimation(one*currIndex, one*index, 0, 0);
			currIndex = index;
			animation.setFillAfter(true);// True:图片停在动画结束位置
			animation.setDuration(300);
			imageView.startAnimation(animation);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Takes a View to fit the signature Android uses for onClick handlers named in layouts.
	 */
	public void BackClicked(View v){
		this.finish();
	} 
	
}
