/*
 * Settings screen that switches a lock-screen wallpaper feature on or off and lets the user pick
 * its image source from a grid of catalogs. The switch state lives under "lock" in the default
 * SharedPreferences; each tap flips it, toggles the source panel and sends a start or stop action
 * to BizhiService. The grid is filled once by an HTTP request in loadData. A local "random" entry
 * comes first in the list, followed by the fetched catalogs. LockAdapter then handles selection
 * within that list.
 */
package com.next.flex.bizhi.activity.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.data.Catalog;
import com.next.flex.bizhi.data.CatalogResponse;
import com.next.flex.bizhi.service.BizhiService;
import com.next.flex.bizhi.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

@SuppressLint("NewApi")
@TargetApi(9)
public class Lock extends Activity {

	private LockAdapter adapter;
	private Gson gson;
	private ImageView imagehand;
	private LinearLayout lock_switch;
	private List<Catalog> imageList;
	List<Catalog> list;
	private TextView lock_switch_text;
	String lock_start;
	String lock_close;
	String lock_random;
	GridView catalog_gv;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	boolean lock;
	private LinearLayout source;

	private FinalHttp finalHttp;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_plug_in);

		// Permits every operation on this thread, so StrictMode neither logs nor blocks disk or
		// network access made from this activity's UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll()
				.build();
		StrictMode.setThreadPolicy(policy);
			
		lock_switch = (LinearLayout) findViewById(R.id.lock_switch);
		source = (LinearLayout) findViewById(R.id.source);
		lock_switch_text = (TextView) findViewById(R.id.lock_switch_text);
		
		lock_start = getString(R.string.lock_start);
		lock_close = getString(R.string.lock_close);
		lock_random = getString(R.string.lock_random);
		
		imagehand = (ImageView) findViewById(R.id.imagehand);
		imagehand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The hand hint only hides on tap; LockAdapter shows it again on the first catalog
				// pick while "greenhandsource" is still true.
				imagehand.setVisibility(View.GONE);
			}
		});
		
		// Row 0 is the random entry with key "0", so fetched catalogs start at row 1, which is the
		// row LockAdapter selects when no "lock_key" is stored.
		list = new ArrayList<Catalog>();
		Catalog ca = new Catalog();
		ca.setKey("0");
		ca.setName(lock_random);
		list.add(ca);
		finalHttp = new FinalHttp();
		catalog_gv = (GridView) findViewById(R.id.catalog_gv);
		
		preferences= PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, which hides the source panel and shows the lock_close label.
		lock =preferences.getBoolean("lock", true);
		editor =preferences.edit();
		if(lock){
			source.setVisibility(View.INVISIBLE);
			lock_switch_text.setText(lock_close);
		}else{
			source.setVisibility(View.VISIBLE);
			lock_switch_text.setText(lock_start);
		}
		
		loadData();
		
		lock_switch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(lock){
					source.setVisibility(View.VISIBLE);
					lock_switch_text.setText(lock_start);
					lock=false;
				}else{
					source.setVisibility(View.INVISIBLE);
					lock_switch_text.setText(lock_close);
					lock=true;
				}
				editor.putBoolean("lock", lock);
				editor.commit();
				System.out.println("dd--------------------------------------");
				Intent intent = new Intent();
				intent.setClass(Lock.this, BizhiService.class);
				// The action follows the new value: a tap that turns lock from true to false sends
				// the start action, and the reverse sends the stop action.
				if(!lock){
					intent.setAction("com.android.lock.start.unlock");
				}else{
					intent.setAction("com.android.lock.stop.unlock");
				}
				
				startService(intent);
			}
	    });
	}

	public void onResume() {
		super.onResume();
	}
	
	// =======================loadData=====================//
	private void loadData() {
		// Replaces the client built in onCreate with a fresh one for this request.
		finalHttp = new FinalHttp();
		AjaxParams params = new AjaxParams();
		// Query parameters are the API action name and the device IMEI.
		params.put("act", "bz.categoryAll.get");
		params.put("imei", BaseUtils.getIMEI(this));
		finalHttp.get("http://wallpaper.example/action/", params, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				Log.e("t", t);
				// Gson解释返回的json串
				gson = new Gson();
				// A body that is not JSON, or an empty one (null), leaves the grid empty as well.
				CatalogResponse barRes;
				try {
					// fromJson returns null for an empty body. That case, a status other than "0"
					// and an empty catalog array all return early below, leaving the grid without
					// an adapter.
					barRes = gson.fromJson(t, CatalogResponse.class);
				} catch (JsonSyntaxException e) {
					return;
				}
				// 状态不正确或没有分类时直接返回
				if (barRes == null || barRes.getStatus() == null
						|| !barRes.getStatus().equals("0")
						|| barRes.getCatalog().length <= 0)
					return;
				
				// Arrays.asList gives a fixed-size view of the array, which is only read here.
				imageList = Arrays.asList(barRes.getCatalog());

				// 追加到分类列表中
				for (int m = 0; m < imageList.size(); m++) {
					Catalog cata = imageList.get(m);
					list.add(cata);
				}
				// The adapter gets the full list, random entry included, plus the hand image it
				// may reveal.
				adapter = new LockAdapter(list, Lock.this, imagehand);
				catalog_gv.setAdapter(adapter);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// A failed request only runs the base callback, so the grid gets no adapter and
				// shows nothing.
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}

	public void BackClicked(View v) {
		finish();
	}
}
