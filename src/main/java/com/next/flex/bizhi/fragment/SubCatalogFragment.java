/*
 * Shows a category's sub-catalogs in a staggered grid, fetched over HTTP with FinalHttp. The
 * public key must be set before the fragment resumes. onResume calls loadData, so each return to
 * the fragment fetches the data again and replaces the grid's adapter. The response is parsed by
 * Gson into CatalogResponse, and the grid is updated only when the status is "0" and the catalog
 * array is not empty.
 */
package com.next.flex.bizhi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.adapter.CataWaterfallAdapter;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.data.CatalogResponse;
import com.next.flex.bizhi.utils.BaseUtils;

import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("NewApi")
public class SubCatalogFragment extends Fragment {

	private Activity activity;
	private StaggeredGridView waterfallView;
	private CataWaterfallAdapter adapter;
	private List<Catalog> imageList;
	private View view;
	private Gson gson;
	/**
	 * Sent as categoryid; if left at its default, the request still goes out with an empty value.
	 */
	public String key = "";
	private FinalHttp finalHttp;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		activity = getActivity();
		view = View.inflate(getActivity(), R.layout.cata_tab, null);
		initViews(view);
		return view;
	}
	private void initViews(View view) {
		finalHttp = new FinalHttp();
		waterfallView = (StaggeredGridView) view.findViewById(R.id.list);
		// Padding is in raw pixels: 10 on the left and right, 0 on the top and bottom.
		waterfallView.setPadding(10, 0, 10, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}	
	private void loadData() {
		// A fresh client on each load replaces the one made in initViews.
		finalHttp = new FinalHttp();
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.category.subset.get");
		params.put("categoryid", key);
		// Asks for up to 200 entries in one request; this fragment has no further paging.
		params.put("pagesize", "200");
		params.put("imei", BaseUtils.getIMEI(activity));
		
		finalHttp.get("http://wallpaper-api.example/action/", params, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Log.e("t", t);
				gson = new Gson();
				CatalogResponse barRes = gson.fromJson(t, CatalogResponse.class);
				// Status "0" means success. If that success carries an empty catalog array, the
				// grid stays as it was and no toast appears; any other status shows the failure
				// toast.
				if(barRes.getStatus()!=null &&barRes.getStatus().equals("0")){
					if(barRes.getCatalog().length>0){
						// Arrays.asList returns a fixed-size list backed by the parsed array, so
						// the adapter's list cannot grow or shrink.
						imageList = Arrays.asList(barRes.getCatalog());
						adapter = new CataWaterfallAdapter(imageList, activity);
						waterfallView.setAdapter(adapter);
						((CataWaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
					}
				}else{
					BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
				}
				
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// A network or HTTP failure shows a long toast and leaves the grid as it was.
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
}
