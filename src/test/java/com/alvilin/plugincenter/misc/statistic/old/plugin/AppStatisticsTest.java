/*
 * Robolectric tests of the active-user record and of path names, read through StatisticAgent. A
 * resumed activity must leave one such record in "customdata" that a flush posts, and exiting the
 * agent must stop further records. Each test gets a new fixture and agent, and tearDown exits the
 * agent and stops the fixture's collector.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import static com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alvilin.plugincenter.misc.statistic.old.AppStatistics;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStatisticsTest {
    private StatisticFixture mFixture;
    private StatisticAgent mAgent;

    @Before
    public void setUp() throws Exception {
        mFixture = new StatisticFixture();
        // The singleton of an earlier test in this sandbox watches that test's application.
        Field instance = AppStatistics.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        mAgent = new StatisticAgent(mFixture.context);
    }

    @After
    public void tearDown() {
        mAgent.exit();
        mFixture.collector.stop();
    }

    @Test
    public void activityResumeWritesTheActiveUserRecordThatTheUploadReports() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Arrays.asList(StatisticAgent.ACTIVE_USER_ID), mFixture.ids("customdata"));
        JSONObject record = new JSONObject(
                mFixture.io.queryRecordsFromTable("customdata").get(0).mContent);
        // 36 is the length of a UUID's text form: 32 hex digits and 4 hyphens.
        assertEquals(36, record.getString("uuid").length());
        assertTrue(record.getLong("time") > 0);

        // The post runs on "statistic_thread", so the test waits for that thread before reading
        // the collector's requests.
        mAgent.flush();
        idle("statistic_thread");
        assertTrue(mFixture.collector.requests.poll().contains(StatisticAgent.ACTIVE_USER_ID));
        assertTrue(StatisticFixture.wdkLogged("alvilin_active_user"));
        assertTrue(StatisticFixture.wdkLogged("APP_ACTIVITY_RESUME"));

        // The flush has emptied the table, so an empty table after a second resume shows that exit
        // stopped the resume recording.
        mAgent.exit();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
    }

    @Test
    public void pathsComeFromTheOnlineParamsInTheirOrder() {
        // Set after the agent is made, so the paths must follow this change, with the names in the
        // text's order: search before install.
        mFixture.setting("online_params", "path_statistics",
                "{\"search\":[\"open\",\"query\"],\"install\":[\"download\"]}");

        assertEquals(Arrays.asList("search", "install"), mAgent.getPathNames());
        assertEquals(Arrays.asList("open", "query"), mAgent.getPathEvents().get("search"));
        assertEquals(Arrays.asList("download"), mAgent.getPathEvents().get("install"));
    }
}
