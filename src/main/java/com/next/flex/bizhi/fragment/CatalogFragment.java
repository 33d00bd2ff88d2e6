/*
 * Shows every wallpaper category in a staggered grid. Each time the fragment resumes, loadData
 * requests the full category list and parses it with Gson into a CatalogResponse. It then saves to
 * the local FinalDb each category whose key is not stored yet and hands the array to a fresh
 * CataWaterfallAdapter. initViews, run from onCreateView, creates the grid and the database
 * handle, and it must run before onResume because the response callback uses both.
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

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * @des 分类列表
 */
@SuppressLint("NewApi")
public class CatalogFragment extends Fragment {

    private Activity activity;
    private View view;

    private StaggeredGridView waterfallView;
    private CataWaterfallAdapter adapter;
    private List<Catalog> imageList;
    private FinalHttp finalHttp;
    private Gson gson;
    FinalDb finalDb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The activity is cached because the request parameters and the callback need it for the
        // IMEI lookup, the database and the adapter.
        activity = getActivity();


        view = View.inflate(getActivity(), R.layout.cata_tab, null);

        initViews(view);
        return view;
    }


    private void initViews(View view) {
        finalHttp = new FinalHttp();
        finalDb = FinalDb.create(activity);
        waterfallView = (StaggeredGridView) view.findViewById(R.id.list);
        // Padding is in pixels, not dp: 10 left and right, none on top or bottom.
        waterfallView.setPadding(10, 0, 10, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so coming back to this tab refetches it and
        // rebuilds the adapter.
        loadData();
    }

    //请求分类数据
    private void loadData() {
        // Each request gets a new FinalHttp, which replaces the one created in initViews.
        finalHttp = new FinalHttp();
        AjaxParams params = new AjaxParams();
        params.put("act", "bz.categoryAll.get");
        params.put("imei", BaseUtils.getIMEI(activity));
        finalHttp.get("http://api.example/action/", params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                Log.e("t", t);

                gson = new Gson();
                CatalogResponse barRes = gson.fromJson(t, CatalogResponse.class);
                // A status of "0" means success; a missing status or any other value shows a
                // failure toast. A failed request goes to onFailure, which adds no handling of its
                // own.
                if (barRes.getStatus() != null && barRes.getStatus().equals("0")) {
                    // getCatalog() must not be null; an empty array leaves the previous adapter
                    // and grid contents in place.
                    if (barRes.getCatalog().length > 0) {
                        // Arrays.asList wraps the parsed array in a fixed-size list, so the
                        // adapter's data cannot grow later.
                        imageList = Arrays.asList(barRes.getCatalog());
                        for (int i = 0; i < imageList.size(); i++) {
                            Catalog cata = imageList.get(i);
                            // escape quotes so the key cannot break out of the literal
                            List<Catalog> userList = finalDb
                                    .findAllByWhere(Catalog.class, " key=\""
                                            + String.valueOf(cata.getKey()).replace("\"", "\"\"") + "\"");
                            // A category is inserted only when no row with its key exists, so
                            // repeated resumes do not duplicate it; rows already stored are not
                            // updated with a new name or thumbnail.
                            if (userList == null || userList.size() == 0) {
                                finalDb.save(cata);
                            }
                        }
                        // Every successful load replaces the previous adapter with a new one.
                        adapter = new CataWaterfallAdapter(imageList, activity);
                        waterfallView.setAdapter(adapter);
                        ((CataWaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
                    }
                } else {
                    BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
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
