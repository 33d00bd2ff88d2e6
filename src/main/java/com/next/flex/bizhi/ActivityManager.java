/*
 * Keeps one process-wide registry of open activities so they can be finished together: screens
 * register with add, unregister with remove, and finishActivities calls finish on each registered
 * activity and then empties the registry.
 */
package com.next.flex.bizhi;

import android.app.Activity;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * activity 管理类
 */
public class ActivityManager {

    private static ActivityManager mInstance = null;

    /**
     * Weak keys let an activity that nothing else references drop out without a remove call; only
     * the keys matter, since add always stores true.
     */
    private Map<Activity, Boolean> mActivities;

    private ActivityManager() {
        mActivities = new WeakHashMap<Activity, Boolean>();
    }

    public static ActivityManager getInstance() {
        if (mInstance == null) {
            mInstance = new ActivityManager();
        }
        return mInstance;
    }

    public void add(Activity context) {
        mActivities.put(context, true);
    }

    public void remove(Activity context) {
        mActivities.remove(context);
    }

    public void finishActivities() {
        Iterator<Activity> iterator = mActivities.keySet().iterator();
        while (iterator.hasNext()) {
            Activity context = iterator.next();
            context.finish();
        }
        mActivities.clear();
    }

}
