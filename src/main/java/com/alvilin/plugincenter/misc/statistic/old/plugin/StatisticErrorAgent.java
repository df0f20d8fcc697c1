/*
 * Reports statistic errors as custom analytics events and periodically uploads a locally stored
 * error log file. A lazily created singleton starts one background HandlerThread, whose handler
 * posts the log file, deletes it when the post succeeds, and otherwise reports the failure as an
 * event. The handler reschedules itself every four hours, and flush replaces the pending run with
 * an immediate one. The handler only exists after getInstance has run, so flush does nothing
 * before that.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tencent.omg.WDK.WDKService;
import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.base.util.FileUtil;
import com.alvilin.base.util.StringUtil;
import com.alvilin.module.proxy.AlvilinSettingProxy;

import java.io.File;
import java.util.Properties;

public class StatisticErrorAgent {
    /**
     * The path includes the OS release string, so each Android release reads and deletes its own
     * error file in the app's files directory.
     */
    private static final String UPLOAD_ERROR_FILE = ApplicationInfo.sContext.getFilesDir()
            .getAbsolutePath() + File.separator + Build.VERSION.RELEASE + "_uploadError";
    /**
     * 4 * 3600 * 1000 = 14,400,000 ms, which is four hours between upload attempts.
     */
    private static final int UPLOAD_LOOP_TIME = 4 * 3600 * 1000;
    private static final String KEY_ERROR_MSG = "error_msg";
    private static final String KEY_ERROR_TIME = "error_time";
    private static final String KEY_ERROR_STATE = "error_state";
    private static final String ERROR_STATE_IDEL = "idel";
    private static final String ERROR_LOG_FAIL = "log_fail";
    private static final String UPLOAD_FILE_HEAD = "----------------------START----------------------";
    private static final String UPLOAD_FILE_SEPARATOR = "--------------------------SEPARATOR------------------------";
    private static final int MSG_UPLOAD_ERROR_LOG = 1;
    private static final int MAX_ERROR_FILE_LENGTH = 1024 * 1024;

    private static StatisticErrorAgent mStatisticErrorAgent = null;

    private static HandlerThread mWorkerThread = null;
    private static Handler mWorkerHandler = null;

    private StatisticErrorAgent() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance and run init only once.
     */
    public synchronized static StatisticErrorAgent getInstance() {
        if (mStatisticErrorAgent == null) {
            mStatisticErrorAgent = new StatisticErrorAgent();
            init();
        }
        return mStatisticErrorAgent;
    }

    /**
     * The first message runs an upload attempt right away on the worker thread. Each later run is
     * scheduled by the handler itself.
     */
    private static void init() {
        if (mWorkerThread == null) {
            mWorkerThread = new HandlerThread("WorkerThread");
            mWorkerThread.start();
        }
        if (mWorkerHandler == null) {
            mWorkerHandler = new WorkHandler(mWorkerThread.getLooper());
            mWorkerHandler.sendEmptyMessage(MSG_UPLOAD_ERROR_LOG);
        }
    }

    /**
     * Empty messages are dropped. Each recorded message is sent at once with the idel state rather
     * than being written to the upload file.
     */
    public void recordErrorMessage(String errMsg,boolean isBackupUrl) {
        if (!StringUtil.isEmptyString(errMsg)) {
            uploadToMTA(errMsg, ERROR_STATE_IDEL,isBackupUrl);
        }
    }

    /**
     * Starts from the shared common properties and adds the message, the settings-proxy clock time
     * and the state. isBackupUrl only selects which event name is tracked.
     */
    private static void uploadToMTA(String msg, String errorState,boolean isBackupUrl) {
        if (!StringUtil.isEmptyString(msg)) {
            Properties prop = StatisticAgent.getCommonProperties();
            prop.put(KEY_ERROR_MSG, msg);
            prop.put(KEY_ERROR_TIME,
                    String.valueOf(AlvilinSettingProxy.getInstance().currentTimeMillis()));
            prop.put(KEY_ERROR_STATE, errorState);
            if (isBackupUrl) {
                WDKService.trackCustomEvent(ApplicationInfo.sContext,
                        "alvilin_backup_statistic_error", prop);
            } else {
                WDKService.trackCustomEvent(ApplicationInfo.sContext, "alvilin_statistic_error",
                        prop);
            }
        }
    }

    /**
     * Removing the queued message first keeps a single upload loop alive instead of starting a
     * second one.
     */
    public void flush() {
        if (mWorkerHandler != null) {
            mWorkerHandler.removeMessages(MSG_UPLOAD_ERROR_LOG);
            mWorkerHandler.sendEmptyMessage(MSG_UPLOAD_ERROR_LOG);
        }
    }

    private static class WorkHandler extends Handler {
        public WorkHandler(Looper lp) {
            super(lp);
        }

        // Uploads any pending error log file, then schedules the next attempt.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_ERROR_LOG:
                    try {
                        // A zero size means there is nothing to post, so the run only reschedules.
                        if (FileUtil.getFileSize(UPLOAD_ERROR_FILE) != 0) {
                            // A result of -1 counts as a failure. The file is then kept for the
                            // next cycle, and the failure is reported with the file path as its
                            // message and the log_fail state.
                            if (StatisticAgent.postLogFile(UPLOAD_ERROR_FILE,
                                    AlvilinSettingProxy.getInstance().getLocalUuid(), 0, AlvilinSettingProxy.getInstance().currentTimeMillis()) != -1) {
                                FileUtil.deleteFile(UPLOAD_ERROR_FILE);
                            } else {
                                uploadToMTA(UPLOAD_ERROR_FILE, ERROR_LOG_FAIL,false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This runs even after an exception, so a failing upload never stops the
                    // four-hour loop.
                    sendEmptyMessageDelayed(MSG_UPLOAD_ERROR_LOG, UPLOAD_LOOP_TIME);
                    break;
                default:
                    break;
            }
        }
    }
}
