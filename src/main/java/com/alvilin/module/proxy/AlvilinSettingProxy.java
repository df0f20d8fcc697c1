/*
 * Lazily made singleton that gives the wall-clock time and a random UUID kept in the private
 * "alvilin_setting" preferences. The same UUID comes back until that data is cleared.
 */
package com.alvilin.module.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.base.util.StringUtil;

import java.util.UUID;

public class AlvilinSettingProxy {
    private static final String PREFS_NAME = "alvilin_setting";
    private static final String KEY_LOCAL_UUID = "local_uuid";

    private static AlvilinSettingProxy sInstance;

    public static synchronized AlvilinSettingProxy getInstance() {
        if (sInstance == null) {
            sInstance = new AlvilinSettingProxy();
        }
        return sInstance;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A random UUID made on the first call and kept in the settings from then on.
     */
    public synchronized String getLocalUuid() {
        SharedPreferences prefs = ApplicationInfo.sContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_LOCAL_UUID, null);
        // A stored empty string counts as missing and is replaced.
        if (StringUtil.isEmptyString(uuid)) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, and the method lock keeps two first calls from storing
            // two different ids.
            prefs.edit().putString(KEY_LOCAL_UUID, uuid).commit();
        }
        return uuid;
    }
}
