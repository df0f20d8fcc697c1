package com.alvilin.plugincenter.misc.statistic.old.plugin;

import static com.alvilin.plugincenter.misc.statistic.old.plugin.StatisticFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.module.proxy.AlvilinSettingProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StatisticErrorAgentTest {
    private StatisticFixture mFixture;
    private File mErrorFile;

    @Before
    public void setUp() throws Exception {
        mFixture = new StatisticFixture();
        // Fixed when the class is first loaded, in the files folder of that test's application.
        Field path = StatisticErrorAgent.class.getDeclaredField("UPLOAD_ERROR_FILE");
        path.setAccessible(true);
        // The field is private and static, so it is read by reflection with a null instance.
        mErrorFile = new File((String) path.get(null));
        // Without this, Files.write fails if the application's files folder does not exist yet.
        mErrorFile.getParentFile().mkdirs();
    }

    @After
    public void tearDown() {
        mErrorFile.delete();
        mFixture.collector.stop();
    }

    private void flushWith(String content) throws Exception {
        Files.write(mErrorFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
        StatisticErrorAgent.getInstance().flush();
        // The upload runs on the agent's worker thread, so without this wait the assertions could
        // run before the post.
        idle("WorkerThread");
    }

    @Test
    public void errorLogIsPostedWithItsQueryAndDeleted() throws Exception {
        flushWith("upload failed\n");

        String request = mFixture.collector.requests.poll();
        String uuid = AlvilinSettingProxy.getInstance().getLocalUuid();
        assertTrue(request, request.startsWith("/collect?uuid=" + uuid + "&type=0&time="));
        // The trailing line break written to the file is not expected in the body.
        assertTrue(request, request.endsWith("\nupload failed"));
        assertFalse(mErrorFile.exists());
    }

    @Test
    public void failedPostKeepsTheFileAndReportsLogFail() throws Exception {
        // Nothing listens on the port that deadUrl returns, so the connection is refused.
        mFixture.setting("url_params", "statistic", StatisticFixture.deadUrl());
        flushWith("upload failed\n");

        assertTrue(mErrorFile.exists());
        assertTrue(StatisticFixture.wdkLogged("error_state=log_fail"));
    }

    @Test
    public void emptyFileIsNotPosted() throws Exception {
        flushWith("");

        assertNull(mFixture.collector.requests.poll());
        // length() is also 0 for a deleted file, so this only checks that nothing was written into
        // it.
        assertEquals(0, mErrorFile.length());
    }
}
