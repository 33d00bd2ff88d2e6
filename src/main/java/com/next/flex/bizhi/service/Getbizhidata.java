/*
 * Talks to the wallpaper server through afinal's FinalHttp: getBizhi sends one asynchronous GET
 * for up to 200 wallpapers of a category, and each loader parses the reply with Gson and replaces
 * a static list in Constants, but only when status is "0". Results arrive later in the callback,
 * so the lists keep their old contents until then. loadData reads imagessourcelist at once and
 * starts loadDataSource only when it is empty.
 */
package com.next.flex.bizhi.service;

import android.content.Context;

import com.google.gson.Gson;
import com.next.flex.bizhi.data.LockNewPic;
import com.next.flex.bizhi.data.NewPic;
import com.next.flex.bizhi.data.NewPicResponse;
import com.next.flex.bizhi.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * Fetches the wallpapers of the chosen source and of the chosen lock category.
 */
public class Getbizhidata {

	/**
	 * Fills Constants.imagessourcelist with the wallpapers of the source category key.
	 */
	public void loadDataSource(Context context, String key, String imei) {
		getBizhi(getKey(key), imei, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				NewPicResponse barRes = new Gson().fromJson(t, NewPicResponse.class);
				if ("0".equals(barRes.getStatus())) {
					// A new ArrayList replaces the old list rather than filling it, so lists
					// already handed out keep their contents; Arrays.asList alone would be
					// fixed-size.
					Constants.imagessourcelist = new ArrayList<NewPic>(Arrays.asList(barRes.getBizhi()));
				}
			}
		});
	}

	/**
	 * Fills Constants.imageslocklist with the pictures of the lock category key, each keyed by the
	 * category as BizhiService.MyThread does, and stores those not yet stored as LockNewPic rows,
	 * which LockTwo shows when offline.
	 */
	public void loadDataLock(final Context context, String key, String imei) {
		final String kstr = getKey(key);
		getBizhi(kstr, imei, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				NewPicResponse barRes = new Gson().fromJson(t, NewPicResponse.class);
				if (!"0".equals(barRes.getStatus())) {
					return;
				}
				FinalDb finalDb = FinalDb.create(context);
				// Every row is read and filtered in memory; saved then holds the addresses already
				// stored for this category, so repeated loads store each address once.
				List<LockNewPic> userList = finalDb.findAll(LockNewPic.class);
				List<String> saved = new ArrayList<String>();
				for (int i = 0; i < userList.size(); i++) {
					if (kstr.equals(userList.get(i).getKey())) {
						saved.add(userList.get(i).getSrc());
					}
				}
				List<NewPic> list = new ArrayList<NewPic>();
				NewPic[] bizhi = barRes.getBizhi();
				for (int i = 0; i < bizhi.length; i++) {
					// Each entry carries the resolved key, so a "" request still ends up keyed
					// "1".
					bizhi[i].setKey(kstr);
					list.add(bizhi[i]);
					if (!saved.contains(bizhi[i].getSrc())) {
						LockNewPic lockpic = new LockNewPic();
						lockpic.setKey(kstr);
						lockpic.setSrc(bizhi[i].getSrc());
						finalDb.save(lockpic);
					}
				}
				Constants.imageslocklist = list;
			}
		});
	}

	/**
	 * Returns the address of a random wallpaper of the source at once. While none is loaded (the
	 * service can run in a process that has not loaded it) it returns null and starts loading the
	 * source key for the next call.
	 */
	public String loadData(String key, String imei) {
		List<NewPic> list = Constants.imagessourcelist;
		// An empty list also covers the time before the first reply arrives, so several early
		// calls each send a request.
		if (list.size() == 0) {
			loadDataSource(null, key, imei);
			return null;
		}
		// Example: with 3 entries and Math.random() at 0.7, index is (int) 2.1 = 2; random stays
		// below 1, so index is always below size.
		int index = (int) (Math.random() * list.size());
		return list.get(index).getSrc();
	}

	/**
	 * "" (BizhiService's source_key before a source is picked) asks for category "1", as the other
	 * readers of source_key do. The random entry "0" asks the server for all categories.
	 */
	private String getKey(String key) {
		if (key.length() == 0) {
			return "1";
		}
		return key;
	}

	private void getBizhi(String key, String imei, AjaxCallBack<String> callBack) {
		AjaxParams params = new AjaxParams();
		params.put("act", "bz.wallpaper.category.get");
		params.put("imei", imei);
		params.put("category", key);
		params.put("page", "0");
		// Page 0 of 200 entries: wallpapers past the first 200 of a category never reach these
		// lists.
		params.put("pagesize", "200");
		new FinalHttp().get("http://wallpaper-api.example/action/", params, callBack);
	}
}
