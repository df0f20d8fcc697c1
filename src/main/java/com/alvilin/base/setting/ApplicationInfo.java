package com.alvilin.base.setting;

import android.content.Context;

public class ApplicationInfo {
    /**
     * The application context; the app sets it before first use of the statistics and settings.
     */
    public static Context sContext;
}
