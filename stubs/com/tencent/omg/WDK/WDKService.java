/*
 * Stand-in for WDKService, the analytics SDK that the statistics report to and that no package
 * registry serves. It only writes each event id and its values to android.util.Log under the tag
 * "WDKService".
 */
package com.tencent.omg.WDK;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Properties;

public class WDKService {
    private static final String TAG = "WDKService";

    public static void trackCustomEvent(Context context, String eventId, String[] args) {
        Log.i(TAG, eventId + " " + Arrays.toString(args));
    }

    public static void trackCustomEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, eventId + " " + properties);
    }
}
