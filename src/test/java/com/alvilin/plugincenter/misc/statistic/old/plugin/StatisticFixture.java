package com.alvilin.plugincenter.misc.statistic.old.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.plugincenter.misc.statistic.old.database.Record;
import com.alvilin.plugincenter.misc.statistic.old.database.StatisticIO;

import collector.CollectorServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the statistics tests share: the app's part of the setup, a collector stand-in whose URL is
 * the "statistic" and "backup_statistic" setting, and waiting for the worker threads under
 * Robolectric's clock.
 */
final class StatisticFixture {
    final Context context = RuntimeEnvironment.getApplication();
    final CollectorServer collector = new CollectorServer(0);
    final StatisticIO io;

    StatisticFixture() throws IOException {
        ApplicationInfo.sContext = context;
        io = StatisticIO.getInstance(context);
        // Robolectric keeps the database of an earlier test in the same sandbox.
        io.deleteAllRecordFromTable("customdata");
        io.deleteAllRecordFromTable("tempdatacustom");
        setting("url_params", "statistic", collector.getUrl());
        setting("url_params", "backup_statistic", collector.getUrl());
    }

    void setting(String prefsName, String key, String value) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value)
                .commit();
    }

    List<String> ids(String table) {
        List<String> ids = new ArrayList<String>();
        for (Record record : io.queryRecordsFromTable(table)) {
            ids.add(record.mId);
        }
        return ids;
    }

    static Map<String, Object> event(String id, int state) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("id", id);
        event.put("state", state);
        return event;
    }

    /** Waits until the running worker thread of that name has run all that is due. */
    static void idle(String threadName) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals(threadName)) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // the thread of an agent that has exited
                }
            }
        }
    }

    /** Advances the clock, then waits for the statistics worker. */
    static void advance(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        idle("statistic_thread");
    }

    static boolean wdkLogged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WDKService")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A loopback URL at which nothing listens. */
    static String deadUrl() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/collect";
        }
    }
}
