/*
 * Shows the hot tab: a banner carousel in a header above a staggered grid of the newest
 * wallpapers, with further pages fetched when the user reaches the end. initViews inflates the
 * header and starts loadData, which requests the banners, builds one ImageView and one dot per
 * banner, and wires up the ViewPager. Only after that reply does FirstLoad request page 0 of
 * wallpapers, create the WaterfallAdapter and attach the header. getMorePic then appends more
 * pages, guarded by loadingMore and numbered by pageCounts. Between onStart and onStop a
 * single-thread scheduler advances currentItem every four seconds and posts to the handler, which
 * moves the ViewPager on the handler's thread.
 */
package com.next.flex.bizhi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.next.flex.bizhi.AppApplication;
import com.next.flex.bizhi.R;
import com.next.flex.bizhi.activity.CatalogDetail;
import com.next.flex.bizhi.adapter.WaterfallAdapter;
import com.next.flex.bizhi.data.Barner;
import com.next.flex.bizhi.data.BarnerResponse;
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

/**
 * 热门
 *
 */
@SuppressLint("NewApi")
public class HotFragment extends Fragment {

    private Activity activity;
    private View view;

    private StaggeredGridView waterfallView;

    private WaterfallAdapter adapter;
    private List<NewPic> imageList;
    private LayoutInflater inflater;
    private LinearLayout headerLayout;
    private Barner[] banners;
    /**
     * The next page number to request. It starts at 0, becomes 1 after FirstLoad's successful
     * reply, and grows by one after each successful getMorePic reply.
     */
    private int pageCounts;
    /**
     * True while a getMorePic request is in flight; scroll events during that time are ignored,
     * and both callbacks clear it.
     */
    private boolean loadingMore;

    // banner
    private ViewPager viewPager;
    /**
     * Banner views in the order the server sends them, rebuilt by each banner reply; the list is
     * null before the first reply, and ScrollTask checks for that.
     */
    private List<ImageView> imageViews;
    /**
     * Page indicators: index i marks banner i. The list starts with the two dot views from
     * hot_top.
     */
    private List<View> dots;
    /**
     * The banner index shared by the scroll task, the page listener and the handler.
     */
    private int currentItem = 0;
    /**
     * Created in onStart and shut down in onStop, so every start gets a new scheduler.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private FinalBitmap finalBitmap;
    private FinalHttp finalHttp;
    private Gson gson;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        // The banner images use this fragment's own loader, which must exist before loadData's
        // reply arrives.
        finalBitmap = FinalBitmap.create(activity);
        finalBitmap.setExitTasksEarly(false);
        view = View.inflate(getActivity(), R.layout.hot_tab, null);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The header is inflated here but joins the grid only in FirstLoad, once a wallpaper page has
     * arrived.
     */
    private void initViews(View view) {
        finalHttp = new FinalHttp();
        waterfallView = (StaggeredGridView) view.findViewById(R.id.list);
        waterfallView.setPadding(10, 0, 10, 0);
        inflater = LayoutInflater.from(activity);
        View topView = inflater.inflate(R.layout.hot_top, null);
        headerLayout = (LinearLayout) topView.findViewById(R.id.frame);
        viewPager = (ViewPager) topView.findViewById(R.id.vp);
        dots = new ArrayList<View>();

        dots.add(topView.findViewById(R.id.v_dot0));
        dots.add(topView.findViewById(R.id.v_dot1));

        // Loading starts as soon as the views exist; onResume triggers no reload.
        loadData();
    }


    private void loadData() {
        AjaxParams params = new AjaxParams();
        params.put("act", "bz.operationCategory.get");
        params.put("imei", BaseUtils.getIMEI(activity));
        // Unlike the wallpaper requests, the banner request also sends the app version.
        params.put("lgver", AppApplication.versionName);
        finalHttp.get("http://api.example/action/", params, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                gson = new Gson();
                // A new list is made on each reply, so the pager adapter created below sees only
                // this reply's banners.
                imageViews = new ArrayList<ImageView>();
                BarnerResponse barRes = gson.fromJson(t, BarnerResponse.class);

                if (barRes.getStatus() != null && barRes.getStatus().equals("0")) {
                    banners = barRes.getCatalog();
                    Log.e("t1", t);
                    for (int i = 0; i < banners.length; i++) {
                        ImageView imageView = new ImageView(activity);
                        // display loads asynchronously; the view is collected right away and fills
                        // in when its image arrives.
                        finalBitmap.display(imageView, banners[i].getThumb());
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        android.widget.LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        imageView.setLayoutParams(mParams);

                        imageViews.add(imageView);
                        // one dot per banner: the layout holds two, further ones are added here, unused ones hidden below
                        if (i >= dots.size()) {
                            View dot = new View(activity);
                            dot.setBackgroundResource(R.drawable.dot);
                            ((LinearLayout) dots.get(0).getParent()).addView(dot, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) dots.get(0).getLayoutParams()));
                            dots.add(dot);
                        }
                    }
                    // For example, with three banners one dot is added and none is hidden; with
                    // one banner the second layout dot is set to GONE.
                    for (int i = banners.length; i < dots.size(); i++) {
                        dots.get(i).setVisibility(View.GONE);
                    }

                    // The adapter and listener are set only after imageViews is filled, because
                    // MyAdapter reads imageViews and banners directly.
                    viewPager.setAdapter(new MyAdapter());
                    viewPager.setOnPageChangeListener(new MyPageChangeListener());
                } else {
                    // A non-zero status shows the server's own des text.
                    BaseUtils.showToast(barRes.getDes(), Toast.LENGTH_LONG);
                }

                // The wallpaper grid loads after the banner reply whatever its status, but not
                // when the banner request itself fails.
                FirstLoad();

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
            }
        });
    }

    @Override
    public void onStart() {
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first tick comes after 1 second, then one every 4 seconds. The task runs on the
        // scheduler thread, so it only changes currentItem and posts a message.
        scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 4, TimeUnit.SECONDS);
        super.onStart();
    }


    @Override
    public void onStop() {
        // After shutdown no further ticks run, though a message already posted can still switch
        // the page.
        scheduledExecutorService.shutdown();
        super.onStop();
    }

    /**
     * Requests page 0 with a page size of 200 and maxwidth 360, and replaces imageList with the
     * result.
     */
    private void FirstLoad() {
        AjaxParams params = new AjaxParams();
        params.put("act", "bz.wallpaper.newest.get");
        params.put("imei", BaseUtils.getIMEI(activity));
        params.put("page", "0");
        params.put("pagesize", "200");
        params.put("maxwidth", "360");
        finalHttp.get("http://api.example/action/", params, new AjaxCallBack<String>() {


            @Override
            public void onSuccess(String t) {
                gson = new Gson();
                NewPicResponse barRes = gson.fromJson(t, NewPicResponse.class);
                if (barRes.getStatus() != null && barRes.getStatus().equals("0")) {
                    // After this increment, getMorePic asks for page 1.
                    pageCounts++;
                    if (imageList != null) {
                        imageList = null;
                    }
                    imageList = new ArrayList<NewPic>();
                    if (barRes.getBizhi().length > 0) {
                        List<NewPic> imageListTemp = Arrays.asList(barRes.getBizhi());
                        imageList = new ArrayList<NewPic>(imageListTemp);
                        // The same list object is published in Constants.imageslist, so pages that
                        // getMorePic appends later show up there too.
                        Constants.imageslist = imageList;
                        adapter = new WaterfallAdapter(imageList, activity);
                        // The header is added before setAdapter so the banner strip sits above the
                        // first wallpaper.
                        waterfallView.addHeaderView(headerLayout);
                        waterfallView.setAdapter(adapter);
                        waterfallView.setOnScrollListener(new AbsListView.OnScrollListener() {


                            @Override
                            public void onScrollStateChanged(AbsListView view,
                                                             int scrollState) {

                                // This fires on every state change (touch, fling, idle) while the
                                // last position is visible; loadingMore absorbs the repeated
                                // calls.
                                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                                    getMorePic();
                                }
                            }

                            @Override
                            public void onScroll(AbsListView view,
                                                 int firstVisibleItem, int visibleItemCount,
                                                 int totalItemCount) {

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


    //请求壁纸数据
    private void getMorePic() {
        // For example, two quick state changes at the bottom send one request; the second call
        // returns here until a callback clears the flag.
        if (loadingMore) {
            return;
        }
        loadingMore = true;
        AjaxParams params = new AjaxParams();
        params.put("act", "bz.wallpaper.newest.get");
        params.put("imei", BaseUtils.getIMEI(activity));
        // pageCounts is read at call time, so after a failed reply the same page is requested
        // again.
        params.put("page", pageCounts + "");
        params.put("pagesize", "200");
        params.put("maxwidth", "360");
        finalHttp.get("http://api.example/action/", params, new AjaxCallBack<String>() {


            @Override
            public void onSuccess(String t) {
                // The flag is cleared before parsing, so a reply with a bad status still lets the
                // next scroll retry.
                loadingMore = false;
                gson = new Gson();
                NewPicResponse barRes = gson.fromJson(t, NewPicResponse.class);
                if (barRes.getStatus() != null && barRes.getStatus().equals("0")) {
                    pageCounts++;
                    if (barRes.getBizhi().length > 0) {
                        List<NewPic> imageListTemp = Arrays.asList(barRes.getBizhi());
                        List<NewPic> newList = new ArrayList<NewPic>(imageListTemp);
                        // Normally FirstLoad has filled imageList, and the page is appended in
                        // place, which keeps Constants.imageslist current. When the list is empty,
                        // this page becomes the first one and a new adapter is made.
                        if (imageList != null && imageList.size() != 0) {
                            Log.e("size0", imageList.size() + "");
                            Log.e("size1", newList.size() + "");
                            if (imageListTemp != null) {
                                imageList.addAll(newList);
                                adapter.notifyDataSetChanged();

                            }
                        } else {
                            imageList = newList;
                            Constants.imageslist = imageList;
                            adapter = new WaterfallAdapter(imageList, activity);
                            waterfallView.setAdapter(adapter);
                            ((WaterfallAdapter) waterfallView.getAdapter()).notifyDataSetChanged();
                        }
                    }
                } else {
                    BaseUtils.showToast("加载图片失败", Toast.LENGTH_LONG);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                loadingMore = false;
                BaseUtils.showToast("获取数据失败", Toast.LENGTH_LONG);
            }
        });


    }

    // 轮播图自动切换任务
    private class ScrollTask implements Runnable {

        public void run() {
            synchronized (viewPager) {
                // banner not loaded yet; skip this tick instead of killing the schedule
                if (imageViews == null || imageViews.size() == 0) {
                    return;
                }
                // For example, with three banners currentItem cycles 0, 1, 2, 0. The view is not
                // touched from this scheduler thread; the handler applies the value.
                currentItem = (currentItem + 1) % imageViews.size();
                // The message carries no data; handleMessage reads currentItem only when it runs.
                handler.obtainMessage().sendToTarget();
            }

        }

    }

    private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Starts at 0 to match the first page shown, so the first selection resets dot 0.
         */
        private int oldPosition = 0;

        /**
         * This method will be invoked when a new page becomes selected. position: Position index of the new selected page.
         */
        public void onPageSelected(int position) {
            // Syncing currentItem here means the next automatic tick continues from a page the
            // user swiped to.
            currentItem = position;
            dots.get(oldPosition).setBackgroundResource(R.drawable.dot);
            dots.get(position).setBackgroundResource(R.drawable.dot_pre);
            oldPosition = position;
        }

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * setCurrentItem runs there.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            viewPager.setCurrentItem(currentItem);
        }

    };


    /**
     * Pages are the stored ImageViews themselves: instantiateItem adds the view for a position and
     * destroyItem removes it, so each view sits in the pager at most once.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {

            return imageViews.size();
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            ((ViewPager) container).addView(imageViews.get(position));
            // A banner click opens CatalogDetail with the banner's baseurl as the key extra rather
            // than a category key.
            imageViews.get(position).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CatalogDetail.class);
                    intent.putExtra("key", banners[position].getBaseurl());
                    intent.putExtra("name", banners[position].getName());
                    activity.startActivity(intent);
                }
            });
            return imageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {

            // Each page object is the view itself, so an identity check is enough.
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {

            // No pager state is saved; the pages are rebuilt from imageViews.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void finishUpdate(View arg0) {

        }

    }
}
