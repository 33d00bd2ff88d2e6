/*
 * Shows the wallpaper-source grid and a toggle for the "source" preference. onCreate sets the
 * toggle label from the stored boolean, seeds the list with one local row keyed "0", and requests
 * the catalog list over HTTP. On a successful response with status "0" and at least one catalog,
 * those entries are appended after the local row and a MyAdapter is built over the whole list. The
 * grid's positions are therefore the local row at 0, followed by the server's catalogs in response
 * order.
 */
package com.next.flex.bizhi.activity.setting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.data.CatalogResponse;
import com.next.flex.bizhi.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Source extends Activity {
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	GridView catalog_gv;
	private MyAdapter adapter;
	private List<Catalog> imageList;
	private LinearLayout web_wifi_only;
	private TextView web_wifi_only_tv;
	boolean source;
	/* 网络访问 */
	private FinalHttp finalHttp;
	private Gson gson;
	List<Catalog> list;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bizhisource);
		// permitAll turns off StrictMode's checks for this thread, so disk or network work on it
		// is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		web_wifi_only = (LinearLayout) findViewById(R.id.web_wifi_only);
		web_wifi_only_tv = (TextView)findViewById(R.id.web_wifi_only_tv);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true when the preference was never saved.
		source = preferences.getBoolean("source", true);
		editor = preferences.edit();
		if (source) {
			web_wifi_only_tv.setText("已关闭");
		} else {
			web_wifi_only_tv.setText("已开启");
		}
		web_wifi_only.setOnClickListener(new View.OnClickListener() 
		{	@Override
			public void onClick(View v) 
			{
				// Each tap flips the field and the label together, then commits.
				if (source) {
					web_wifi_only_tv.setText("已开启");
					source = false;
				} else {
					web_wifi_only_tv.setText("已关闭");
					source = true;
				}
				editor.putBoolean("source", source);
				editor.commit();
			}
		});
		// Row 0 is this local entry, so server catalogs start at position 1, the row MyAdapter
		// falls back to.
		list = new ArrayList<Catalog>();
		Catalog ca = new Catalog();
		ca.setKey("0");
		ca.setName(this.getString(R.string.lock_random));
		list.add(ca);
		catalog_gv = (GridView) findViewById(R.id.catalog_gv);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/* 网络获取数据 **/
	private void loadData() {
		finalHttp = new FinalHttp();
		AjaxParams params = new AjaxParams();
		// 提交参数 ===================================================
		params.put("act", "bz.categoryAll.get");
		// The device identifier is sent as the imei parameter of the request.
		String imei = BaseUtils.getIMEI(this);
		params.put("imei", imei);
		// 异步执行 =======================================================
		finalHttp.get("http://api.wallpaper.example/action/", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						// 处理结果 -----------------------------------------
						gson = new Gson();
						// Only status "0" fills the grid. Any other status, an empty body (null) or
						// one that is not JSON leaves the grid without an adapter.
						CatalogResponse barRes;
						try {
							barRes = gson.fromJson(t, CatalogResponse.class);
						} catch (JsonSyntaxException e) {
							return;
						}
						if (barRes != null && barRes.getStatus() != null
								&& barRes.getStatus().equals("0")) {
							// An empty catalog array also leaves the grid without an adapter.
							if (barRes.getCatalog().length > 0) {
								imageList = Arrays.asList(barRes.getCatalog());
								for (int m = 0; m < imageList.size(); m++) {
									Catalog cata = imageList.get(m);
									list.add(cata);
								}
								if (list != null && list.size() > 0) {
									// Built only after every row is in list, since MyAdapter sizes
									// its checkbox array from the list once.
									adapter = new MyAdapter(list,
											Source.this);
									catalog_gv.setAdapter(adapter);
								}
							}
						}
					}
					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						// A failure goes only to the base callback, so the grid keeps no adapter
						// and only the local row exists in list.
						super.onFailure(t, errorNo, strMsg);
					}
				});
	}
	/* 返回键 **/
	public void BackClicked(View v){
		this.finish();
	} 
}
