/*
 * Shows one category's wallpapers in a staggered grid and fetches more pages as the user scrolls
 * to the end. loadData runs once, from onCreateView, and asks for page 0, sending the measured
 * screen width as maxwidth. On success it rebuilds imageList, publishes the list through
 * Constants.imageslist, sets a new adapter and installs a scroll listener. getMorePic then asks
 * for page pageCounts and appends the results to the same list, with loadingMore keeping it to one
 * request at a time.
 */
package com.next.flex.bizhi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.adapter.BizhiWaterfallAdapter;
import com.next.flex.bizhi.data.Barner;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.data.NewPicResponse;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("NewApi")
public class SubHotFragment extends Fragment {

	private Activity activity;
	private StaggeredGridView waterfallView;
	private BizhiWaterfallAdapter adapter;
	private List<NewPic> imageList;
	private View view;
	private Gson gson;
	private LayoutInflater inflater;

	// 广告
	private ViewPager viewPager;
	private int currentItem = 0;
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> imageViews;
	private List<View> dots;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private Barner[] banners;
	/**
	 * Category sent with every request; it must be set before onCreateView, because the first load
	 * starts there.
	 */
	public String key = "";
	/**
	 * Starts at 0 and goes up by 1 on each successful response, so after page 0 loads, the next
	 * request asks for page 1.
	 */
	private int pageCounts; //记录拉取到第几页的数据
	/**
	 * True while a getMorePic request is outstanding; both of its callbacks clear it.
	 */
	private boolean loadingMore;
	private LinearLayout headerLayout;
	/**
	 * Default of 360 pixels; onCreateView replaces it with the real display width before any
	 * request is built.
	 */
	private int mScreenWidth=360;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		finalBitmap = FinalBitmap.create(activity);
		finalBitmap.setExitTasksEarly(false);
		
		view = View.inflate(getActivity(), R.layout.hot_tab, null);
		
		// Reads the default display's metrics; widthPixels is the full width in the current
		// orientation.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		mScreenWidth = dm.widthPixels;
	
		// initViews starts the first load, so the width has to be measured before this call.
		initViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	};

	private void initViews(View view) {
		finalHttp = new FinalHttp();
		waterfallView = (StaggeredGridView) view.findViewById(R.id.list);
		waterfallView.setPadding(10, 0, 10, 0);
		// Because loading starts here, the first page is fetched only when the view is created,
		// not on every resume.
		loadData();
	}

	@Override
	public void onStart() {
		// A new executor is made on each start because a shut-down one cannot be reused; the first
		// tick comes 1 second later, then one every 4 seconds.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4,
				TimeUnit.SECONDS);
		super.onStart();
	}

	@Override
	public void onStop() {
		// Stops further ticks; a tick already running can still post one message.
		scheduledExecutorService.shutdown();
		super.onStop();
	}

	// Advances the pager index and asks the UI thread to show that page
	private class ScrollTask implements Runnable {
		public void run() {
			synchronized (viewPager) {
				currentItem = (currentItem + 1) % imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			viewPager.setCurrentItem(currentItem);
		}

	};
	private void loadData() {
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.get"); 
		params.put("imei", BaseUtils.getIMEI(activity));
		params.put("category", key);
		// Always page 0 here; getMorePic asks for later pages using pageCounts.
		params.put("page", "0");
		params.put("maxwidth",String.valueOf(mScreenWidth));
		params.put("pagesize", "200");
		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				gson = new Gson();
				NewPicResponse barRes = gson.fromJson(t, NewPicResponse.class);

				if (barRes.getStatus() != null
						&& barRes.getStatus().equals("0")) {
					// After the first load this makes the counter 1, the page getMorePic asks for
					// next.
					pageCounts++;
					
					// Any earlier list is dropped. If the response holds no wallpapers, imageList
					// stays as this new empty list and no adapter is set.
					if(imageList!=null){
						imageList = null;
					}
					imageList = new ArrayList<NewPic>();
					if (barRes.getBizhi().length > 0) {
						List<NewPic> list = Arrays.asList(barRes.getBizhi());
						// Copied into an ArrayList because the list from Arrays.asList is
						// fixed-size, and getMorePic later calls addAll on this list.
						List<NewPic> templist = new ArrayList<NewPic>(list);
						imageList = templist;
						// Constants holds this same list object, so pages appended later by
						// getMorePic are visible there too.
						Constants.imageslist = imageList;
						adapter = new BizhiWaterfallAdapter(imageList, activity);
						waterfallView.setAdapter(adapter);
						((BizhiWaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
					
						waterfallView.setAdapter(adapter);
						// Load the next page once the list is scrolled to its last item, one request at a time
						waterfallView.setOnScrollListener(new AbsListView.OnScrollListener(){

							@Override
							public void onScroll(AbsListView view, int firstVisibleItem,
									int visibleItemCount, int totalItemCount) {
								
							}

							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
								// Checked on every scroll-state change, including when the list
								// comes to rest. For example, with 200 items, seeing position 199
								// means 199 == 200 - 1, which triggers a request.
								if(view.getLastVisiblePosition() == view.getCount() -1){
										getMorePic();
								}								
							}
                        });

					
					}					
				} else {
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
			}
		});
	}
	
	private void getMorePic() {
		// Returns at once while a request is outstanding, so repeated scroll events at the bottom
		// do not pile up requests.
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.get");
		params.put("imei", BaseUtils.getIMEI(activity));
		params.put("category", key);
		params.put("page", pageCounts+"");
		params.put("pagesize", "200");
		params.put("maxwidth",String.valueOf(mScreenWidth));
		
		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				// Cleared before parsing, so a later scroll can request again even if this
				// response is rejected.
				loadingMore = false;
				gson = new Gson();
				NewPicResponse barRes = gson.fromJson(t, NewPicResponse.class);
				
				if(barRes.getStatus()!=null &&barRes.getStatus().equals("0")){
					pageCounts++;
					if(barRes.getBizhi().length>0){
						List<NewPic> list = Arrays.asList(barRes.getBizhi());
						List<NewPic> templist = new ArrayList<NewPic>(list);
						// When a list already exists, the new page is appended to the list the
						// adapter holds and only a change notice is sent. When there is no list or
						// it is empty, a new adapter is built, as in loadData.
						if(imageList!=null && imageList.size()!=0){
							Log.e("size0", imageList.size()+"");
							Log.e("size1", templist.size()+"");
							if(list!=null){	
								imageList.addAll(templist);
								adapter.notifyDataSetChanged();
							}
						}else{
							imageList = templist;
							Constants.imageslist = imageList;
							adapter = new BizhiWaterfallAdapter(imageList, activity);
							waterfallView.setAdapter(adapter);
							((BizhiWaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
						}
					}
				}else{
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// pageCounts was not raised, so clearing the flag lets the next scroll to the end
				// ask for the same page again.
				loadingMore = false;
				BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
			}
		});
	}
}
