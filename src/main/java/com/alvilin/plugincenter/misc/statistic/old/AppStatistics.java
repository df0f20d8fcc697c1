/*
 * Singleton activity lifecycle callback. After start registers it on the application, every resume
 * builds an event with the active-user id, state 0, the local UUID and the current time. It turns
 * that event into a CustomRecord and writes it to the statistics database. start and stop may be
 * called repeatedly, and mStarted lets only the first of each pair take effect.
 */
package com.alvilin.plugincenter.misc.statistic.old;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.misc.statistic.old.database.StatisticIO;
import com.alvilin.plugincenter.misc.statistic.old.entity.CustomRecord;
import com.alvilin.plugincenter.misc.statistic.old.entity.RecordEntity;
import com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes the active-user record each time an activity of the app resumes; the next upload
 * reports it.
 */
public class AppStatistics implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AppStatistics";

    private static AppStatistics sInstance;

    private final Application mApplication;
    private boolean mStarted = false;

    /**
     * Keeps the application rather than the passed context, so an activity handed to getInstance
     * is not held.
     */
    private AppStatistics(Context context) {
        mApplication = (Application) context.getApplicationContext();
    }

    public static synchronized AppStatistics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppStatistics(context);
        }
        return sInstance;
    }

    public synchronized void start() {
        if (!mStarted) {
            mApplication.registerActivityLifecycleCallbacks(this);
            mStarted = true;
        }
    }

    public synchronized void stop() {
        if (mStarted) {
            mApplication.unregisterActivityLifecycleCallbacks(this);
            mStarted = false;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // State 0 sends the record to "customdata". The id is that table's key, so each resume
        // replaces the previous active-user row and at most one waits for upload.
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("id", StatisticAgent.ACTIVE_USER_ID);
        event.put("state", 0);
        event.put("uuid", AlvilinSettingProxy.getInstance().getLocalUuid());
        event.put("time", AlvilinSettingProxy.getInstance().currentTimeMillis());
        RecordEntity record = new CustomRecord();
        record.parseEvent(activity, event);
        // StatisticIO.getInstance keeps only the application context, so passing the activity here
        // does not keep it alive.
        record.writeRecord(StatisticIO.getInstance(activity));
        LogUtil.i(TAG, "active user record written: " + event);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
