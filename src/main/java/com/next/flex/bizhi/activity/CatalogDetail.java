/*
 * Shows one wallpaper category as a staggered grid and pages in more pictures as the user reaches
 * the bottom. onCreate takes the category key and title from the launching intent and measures the
 * screen width. Every onResume calls loadData, which fetches the first batch, rebuilds the adapter
 * and installs the scroll listener. getMorePic then appends later pages, using pageCounts as the
 * next page number and loadingMore to keep a single page request in flight. The loaded list is
 * also published as the static Constants.imageslist.
 */
package com.next.flex.bizhi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.adapter.BizhiWaterfallAdapter;
import com.next.flex.bizhi.adapter.WaterfallAdapter;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.data.NewPicResponse;
import com.next.flex.bizhi.utils.BaseUtils;
import com.next.flex.bizhi.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("NewApi")
public class CatalogDetail extends Activity{

	private TextView catalog_title;
	private StaggeredGridView waterfallView;
	private List<NewPic> imageList;
	private FinalHttp finalHttp;
	private Gson gson;

	private BizhiWaterfallAdapter adapter;
	private int pageCounts;
	private String key;
	private boolean loadingMore;

	int mScreenWidth = 360; // 屏幕宽度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cata_type);

		this.key= getIntent().getStringExtra("key");
		finalHttp=new FinalHttp();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sent as maxwidth for the first batch only; later pages send a fixed 360.
		mScreenWidth = dm.widthPixels;

		catalog_title=(TextView) findViewById(R.id.catalog_title);
		String name = getIntent().getStringExtra("name");
		catalog_title.setText(name);

		initViews();
	}
	public void BackClicked(View v) {
		finish();
	}
	private void initViews() {
		finalHttp = new FinalHttp();
		waterfallView = (StaggeredGridView) findViewById(R.id.list);
		// Side padding is 10 raw pixels, not dp.
		waterfallView.setPadding(10, 0, 10, 0);

	}
	@Override
	public void onResume(){
		super.onResume();
		loadData();
	}
	private void loadData(){

		// A key that arrives as a whole query string is reduced to its category value, e.g. one
		// ending in "&category=12" becomes "12". A key without "http" is sent unchanged.
		if(key.contains("http")){
			key = getCatalogKey(key);
		}

		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.get");
		params.put("maxwidth", String.valueOf(mScreenWidth));
		params.put("category", key);
		// No page parameter is sent here, so this asks for the first batch.
		params.put("pagesize", "200");
		params.put("imei", BaseUtils.getIMEI(CatalogDetail.this));

		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {

				super.onSuccess(t);
				Log.e("t", t);
				gson =new Gson();
				NewPicResponse barRes =gson.fromJson(t, NewPicResponse.class);
				// Only status "0" counts as success; a null or any other status shows a toast and
				// leaves the grid as it was.
				if (barRes.getStatus() == null
						|| !barRes.getStatus().equals("0")) {
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
					return;
				}
				// The first batch is page 0, so the next page getMorePic asks for is 1, also when
				// a resume reloads the first batch.
				pageCounts = 1;
				if(imageList!=null){
					imageList= null;
				}
				imageList = new ArrayList<NewPic>();

				// When the batch is empty, imageList stays empty and the grid keeps any earlier
				// adapter and scroll listener.
				if(barRes.getBizhi().length>0){
					List<NewPic> strList =Arrays.asList(barRes.getBizhi());//jsont转换成list
					List<NewPic> list = new ArrayList<NewPic>(strList);
					imageList = list;
					adapter=new BizhiWaterfallAdapter(imageList, CatalogDetail.this);
					// The same list object is shared, so pictures that getMorePic appends later
					// also appear in Constants.imageslist.
					Constants.imageslist=imageList;


					waterfallView.setAdapter(adapter);
					waterfallView.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
														 int scrollState) {
							// Fires on every scroll-state change while the last item is visible.
							// getMorePic asks for the page of pageCounts once, until it is answered.
							if (view.getLastVisiblePosition() == view.getCount() - 1) {

								getMorePic();

							}
						}        
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
											 int visibleItemCount, int totalItemCount) {

						}
					});
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {

				super.onFailure(t, errorNo, strMsg);
				BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
			}

		});
	}
	private void getMorePic() {
		// Set before the request and cleared in both callbacks, this flag drops repeat scroll
		// events while a page is pending.
		if (loadingMore) {
			return;
		}
		loadingMore = true;
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.get");
		params.put("imei", BaseUtils.getIMEI(CatalogDetail.this));
		params.put("page", String.valueOf(pageCounts));
		params.put("pagesize", "200");
		params.put("maxwidth", "360");
		params.put("category", key);

		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {

				loadingMore = false;
				gson =new Gson();
				NewPicResponse barRes =gson.fromJson(t, NewPicResponse.class);
				if (barRes.getStatus() == null
						|| !barRes.getStatus().equals("0")) {
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
					return;
				}
				// The page number advances only on success, so after a failure or a bad status the
				// next scroll asks for the same page again. For example, page 1 answered with
				// status "0" makes the next request page 2.
				pageCounts++;
				if(barRes.getBizhi().length>0){
					List<NewPic> strList =Arrays.asList(barRes.getBizhi());//jsont转换成list
					List<NewPic> list = new ArrayList<NewPic>(strList);


					// An empty or missing list, as after an empty first batch, gets a fresh
					// adapter. Otherwise the new pictures are appended to the shared list and the
					// existing adapter is told to redraw.
					if(imageList==null || imageList.size()==0){
						imageList=list;
						Constants.imageslist=imageList;
						adapter=new BizhiWaterfallAdapter(imageList, CatalogDetail.this);
						waterfallView.setAdapter(adapter);
						((WaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
					}else{

						Log.e("size0", imageList.size()+"");
						Log.e("size1", list.size()+"");
						if(strList!=null){
							imageList.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}
					
					
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				loadingMore = false;
				BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
			}

		});
	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onStop() {
		super.onStop();

	}
	/**
	 * Splits on "&" and, for a segment containing "category=", keeps the text after its first nine
	 * characters, the length of that name. With several such segments the last one wins; with none
	 * the result is null.
	 */
	private String getCatalogKey(String key){
		String returnstr = null;
		String[] arrSplit=key.split("&");
		for (int i = 0; i < arrSplit.length; i++) {
			String catalog = arrSplit[i];
			if(catalog.contains("category=")){
				returnstr = catalog.substring(9, catalog.length());
			}
		}


		return returnstr;

	}

}
