/*
 * Runs the calling app's side once. It points both statistic URLs at a collector and sends three
 * events. It then waits, flushes, prints the path names and exits, with Android log output echoed
 * to standard output.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import android.content.Context;

import com.alvilin.base.setting.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The README's example: the calling app's part, run by Robolectric against the collector
 * stand-in (see README.md). The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticAgentExample {
    @Test
    public void sendAndFlush() {
        // Robolectric's ShadowLog then prints each Log call, including the LogUtil lines.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo.sContext = context;
        // The "collector" system property picks the address. Both keys get it, so a retry at the
        // backup URL goes to the same place.
        String collector = System.getProperty("collector", "http://127.0.0.1:8080/collect");
        context.getSharedPreferences("url_params", Context.MODE_PRIVATE).edit()
                .putString("statistic", collector).putString("backup_statistic", collector)
                .commit();

        StatisticAgent agent = new StatisticAgent(context);
        // Each event's state is its index. "open_center" with 0 goes to customdata and
        // "install_plugin" with 1 to tempdatacustom. The null id with 2 is stored nowhere.
        String[] ids = { "open_center", "install_plugin", null };
        for (int i = 0; i < ids.length; i++) {
            Map<String, Object> event = new HashMap<String, Object>();
            event.put("id", ids[i]);
            event.put("state", i);
            event.put("plugin", "example");
            System.out.println("example: sending " + event);
            agent.onSessionEvent(event);
        }
        StatisticFixture.idle("statistic_thread");
        System.out.println("example: flush to " + collector);
        agent.flush();
        StatisticFixture.idle("statistic_thread");
        System.out.println("example: path names " + agent.getPathNames());
        agent.exit();
    }
}
