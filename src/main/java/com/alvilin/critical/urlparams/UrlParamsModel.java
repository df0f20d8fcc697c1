package com.alvilin.critical.urlparams;

import android.content.Context;

import com.alvilin.base.setting.ApplicationInfo;

public class UrlParamsModel {
    private static final String PREFS_NAME = "url_params";

    /**
     * The URL stored under the key, "" when none is set.
     */
    public static String getHttpUrl(String key) {
        return ApplicationInfo.sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(key, "");
    }
}
