/*
 * Robolectric tests of StatisticAgent end to end. They cover events stored by state, replacement
 * by id, flushing both tables into one posted JSON array, batch size, and retry at the backup URL
 * after a failure. They also cover upload intervals from the "data_statistics" online param and
 * what exit stops. Time moves only through advance, and background work is awaited with idle on
 * "statistic_thread". The fixture's collector records each request, and posts() reads the requests
 * back.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import static com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticFixture.advance;
import static com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticFixture.event;
import static com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StatisticAgentTest {
    private StatisticFixture mFixture;
    private StatisticAgent mAgent;

    @Before
    public void setUp() throws Exception {
        mFixture = new StatisticFixture();
    }

    @After
    public void tearDown() {
        // Tests that never sent have no agent. exit and collector.stop end this test's upload work
        // and its collector before the next test runs.
        if (mAgent != null) {
            mAgent.exit();
        }
        mFixture.collector.stop();
    }

    /**
     * The agent is made on the first send, so its constructor reads the settings a test writes
     * before that, such as a dead primary URL or an upload interval.
     */
    private void send(Map<String, Object> event) {
        if (mAgent == null) {
            mAgent = new StatisticAgent(mFixture.context);
        }
        mAgent.onSessionEvent(event);
        idle("statistic_thread");
    }

    /** The ids of each post that the collector has received. */
    private List<List<String>> posts() throws Exception {
        List<List<String>> posts = new ArrayList<List<String>>();
        String request;
        while ((request = mFixture.collector.requests.poll()) != null) {
            // A recorded request is one first line followed by the posted JSON array, and the ids
            // are kept in array order.
            JSONArray array = new JSONArray(request.substring(request.indexOf('\n') + 1));
            List<String> ids = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.getJSONObject(i).getString("id"));
            }
            posts.add(ids);
        }
        return posts;
    }

    /**
     * Points both URL settings at the socket, then answers its next request with the status after
     * running beforeAnswer; the future fails unless the client closes the connection within 5 s.
     */
    private Future<Object> answerOnce(ServerSocket server, String status, Runnable beforeAnswer) {
        // Both keys get this URL, so no post can reach the fixture's collector instead.
        String url = "http://127.0.0.1:" + server.getLocalPort() + "/collect";
        mFixture.setting("url_params", "statistic", url);
        mFixture.setting("url_params", "backup_statistic", url);
        return Executors.newSingleThreadExecutor().submit(() -> {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(5000);
                InputStream in = socket.getInputStream();
                // Waiting for the first byte makes beforeAnswer run while the client is
                // mid-request, awaiting the answer.
                in.read();
                beforeAnswer.run();
                socket.getOutputStream().write(
                        ("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\n\r\n").getBytes());
                while (in.read() != -1) {
                    // the rest of the request
                }
            }
            return null;
        });
    }

    @Test
    public void eventIsStoredAsJsonInTheTableOfItsState() throws Exception {
        Map<String, Object> first = event("first", 0);
        first.put("page", "home");
        send(first);
        // State 0 goes to "customdata" and state 1 to "tempdatacustom". The extra "page" key shows
        // the whole event is kept as JSON.
        send(event("second", 1));

        assertEquals("home", new JSONObject(
                mFixture.io.queryRecordsFromTable("customdata").get(0).mContent).getString("page"));
        assertEquals(Arrays.asList("first"), mFixture.ids("customdata"));
        assertEquals(Arrays.asList("second"), mFixture.ids("tempdatacustom"));
    }

    @Test
    public void eventWithoutIdIsStoredNowhere() {
        // A missing id and an empty one, under states 0 and 1, must both leave the tables empty.
        Map<String, Object> noId = event("", 0);
        noId.remove("id");
        send(noId);
        send(event("", 1));

        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
        assertEquals(Collections.emptyList(), mFixture.ids("tempdatacustom"));
    }

    @Test
    public void eventWithTheSameIdReplacesTheRow() {
        send(event("same", 0));
        Map<String, Object> again = event("same", 0);
        again.put("count", 2);
        send(again);

        assertEquals(1, mFixture.io.queryRecordsFromTable("customdata").size());
        assertTrue(mFixture.io.queryRecordsFromTable("customdata").get(0).mContent
                .contains("\"count\":2"));
    }

    @Test
    public void flushPostsBothTablesInOneArrayAndEmptiesThem() throws Exception {
        send(event("formal", 0));
        send(event("temp", 1));
        mAgent.flush();
        idle("statistic_thread");

        // One post holds the customdata rows before the tempdatacustom rows, here formal then
        // temp, and success empties both tables.
        assertEquals(Arrays.asList(Arrays.asList("formal", "temp")), posts());
        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
        assertEquals(Collections.emptyList(), mFixture.ids("tempdatacustom"));
    }

    @Test
    public void batchesStayUnderTenKInTableOrder() throws Exception {
        for (int i = 0; i < 5; i++) {
            Map<String, Object> event = event("big" + i, 1);
            // Two 4000-byte records make about 8000 bytes with their JSON, while three would pass
            // 10 K, so the five records post as batches of 2, 2 and 1.
            event.put("padding", "x".repeat(4000));
            send(event);
        }
        mAgent.flush();
        idle("statistic_thread");
        // The next batch follows 10 to 30 s after a successful post.
        advance(30);
        // Two waits of 30 s cover the two follow-up batches.
        advance(30);

        assertEquals(Arrays.asList(Arrays.asList("big0", "big1"), Arrays.asList("big2", "big3"),
                Arrays.asList("big4")), posts());
        // The flush moved the state 1 records into customdata, and each successful batch removed
        // its rows.
        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
    }

    @Test
    public void failedPostIsReportedAndRetriedAtTheBackupUrl() throws Exception {
        mFixture.setting("url_params", "statistic", StatisticFixture.deadUrl());
        send(event("kept", 1));
        mAgent.flush();
        idle("statistic_thread");

        // The failed post keeps the record, which the flush has moved into customdata, and the
        // failure is reported as an error event.
        assertEquals(Arrays.asList("kept"), mFixture.ids("customdata"));
        assertTrue(StatisticFixture.wdkLogged("alvilin_statistic_error"));
        assertTrue(posts().isEmpty());

        // The retry comes within 30 s at the backup URL, where the fixture's collector receives
        // it.
        advance(30);
        assertEquals(Arrays.asList(Arrays.asList("kept")), posts());
        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
    }

    @Test
    public void connectionIsClosedAfterThePost() throws Exception {
        send(event("sent", 1));
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Object> closed = answerOnce(server, "200 OK", () -> { });
            mAgent.flush();
            idle("statistic_thread");
            // This succeeds only if the agent closed the connection after reading the 200 answer,
            // and the row is then deleted.
            closed.get(10, TimeUnit.SECONDS);
        }
        assertEquals(Collections.emptyList(), mFixture.ids("customdata"));
    }

    @Test
    public void oversizedRecordIsDroppedWhenItsPostFails() throws Exception {
        mFixture.setting("url_params", "statistic", StatisticFixture.deadUrl());
        Map<String, Object> event = event("huge", 1);
        // 36 × 1024 = 36864 bytes of padding make this one record far larger than a batch. After
        // the failed post it is deleted, while "next" stays stored.
        event.put("padding", "x".repeat(36 * 1024));
        send(event);
        send(event("next", 1));
        mAgent.flush();
        idle("statistic_thread");

        assertEquals(Arrays.asList("next"), mFixture.ids("customdata"));
    }

    @Test
    public void stateZeroEventIsUploadedAfterTheDefaultInterval() throws Exception {
        // An interval not above 0 keeps the default of 5 minutes.
        mFixture.setting("online_params", "data_statistics", "{\"upload_interval\":0}");
        send(event("auto", 0));

        // 299 s is just short of the 300 s default, and 2 more, 301 in all, pass it.
        advance(299);
        assertTrue(posts().isEmpty());
        advance(2);
        assertEquals(Arrays.asList(Arrays.asList("auto")), posts());
    }

    @Test
    public void uploadIntervalComesFromTheOnlineParams() throws Exception {
        mFixture.setting("online_params", "data_statistics", "{\"upload_interval\":60000}");
        // 60000 ms is 60 s, and state 2 schedules an upload like state 0: nothing at 59 s, one
        // post by 61 s.
        send(event("auto", 2));

        advance(59);
        assertTrue(posts().isEmpty());
        advance(2);
        assertEquals(Arrays.asList(Arrays.asList("auto")), posts());
    }

    @Test
    public void changedParamsAreParsedUntilExit() throws Exception {
        // Made before the params change, so the 60 s value must arrive through the change
        // listener.
        mAgent = new StatisticAgent(mFixture.context);
        mFixture.setting("online_params", "data_statistics", "{\"upload_interval\":60000}");
        send(event("first", 0));
        advance(61);
        assertEquals(Arrays.asList(Arrays.asList("first")), posts());

        mAgent.exit();
        // After exit the 10 s value is no longer parsed. The event sent afterwards still uploads
        // on the 60 s interval: nothing at 11 s, posted by 61 s.
        mFixture.setting("online_params", "data_statistics", "{\"upload_interval\":10000}");
        send(event("second", 0));
        advance(11);
        assertTrue(posts().isEmpty());
        advance(50);
        assertEquals(Arrays.asList(Arrays.asList("second")), posts());
    }

    @Test
    public void exitStopsTheScheduledUpload() throws Exception {
        send(event("stored", 0));
        mAgent.exit();
        // 301 s passes the 300 s default interval, yet no request comes and the row stays.
        advance(301);

        assertNull(mFixture.collector.requests.poll());
        assertEquals(Arrays.asList("stored"), mFixture.ids("customdata"));
    }

    @Test
    public void exitDuringAFailedPostLeavesNoWorkerThread() throws Exception {
        send(event("kept", 1));
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // exit runs while the agent waits for the answer, and the 500 status then makes the
            // post fail.
            Future<Object> answered = answerOnce(server, "500 Internal Server Error",
                    () -> mAgent.exit());
            mAgent.flush();
            answered.get(10, TimeUnit.SECONDS);
        }
        // The second look finds a thread that the exited worker started before it ended.
        for (int look = 0; look < 2; look++) {
            // Every thread named "statistic_thread" must end within 5 s, and the record stays.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("statistic_thread")) {
                    thread.join(5000);
                    assertTrue(!thread.isAlive());
                }
            }
        }
        assertEquals(Arrays.asList("kept"), mFixture.ids("customdata"));
    }
}
