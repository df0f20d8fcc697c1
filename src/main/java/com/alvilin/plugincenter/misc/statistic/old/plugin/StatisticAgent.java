/*
 * Collects statistic events into a local database and uploads them in batches over HTTP from one
 * background thread. Session events arrive through onSessionEvent and become CustomRecord objects,
 * which worker-handler messages write to the database; a write in an uploadable state schedules a
 * flush after the upload interval. A flush moves rows from the temporary table to the main table,
 * marks the customdata task undone, then posts batches of about 10 KB at most until the table is
 * empty. Failed rounds retry after short random delays, then at the interval. The static
 * mIsUploadError flag, set and cleared in postStringToServer, sends the next upload to the backup
 * URL after a primary failure.
 */
package com.alvilin.plugincenter.misc.statistic.old.plugin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.tencent.omg.WDK.WDKService;
import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.base.setting.OnlineParamsLoader;
import com.alvilin.base.setting.ParamParser;
import com.alvilin.base.util.StringUtil;
import com.alvilin.critical.urlparams.UrlParamsModel;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.misc.statistic.AbsStatisticAgent;
import com.alvilin.plugincenter.misc.statistic.old.AppStatistics;
import com.alvilin.plugincenter.misc.statistic.old.LogUtil;
import com.alvilin.plugincenter.misc.statistic.old.database.Record;
import com.alvilin.plugincenter.misc.statistic.old.database.StatisticIO;
import com.alvilin.plugincenter.misc.statistic.old.entity.CustomRecord;
import com.alvilin.plugincenter.misc.statistic.old.entity.RecordEntity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances share static state: the context, the retry limit, the backup-URL flag and the task
 * map, so two agents affect each other's uploads.
 */
public class StatisticAgent extends AbsStatisticAgent {
    private static final String TAG = "StatisticAgent";

    /**
     * Record id that checkActiveUserByMTA looks for in the customdata table before each upload
     * attempt.
     */
    public static final String ACTIVE_USER_ID = "activeUser38520439";

    private static final String DEFAULT_UPLOAD_URL = "http://collector.example/collect";
    // 备用域名
    private static final String CUSTOMSTAT_BACKUP_URL = "http://backup.collector.example";

    /**
     * Static retry limit starting at 2, compared with mUploadRetryTimes in retryUpload;
     * parseRetryTimes replaces it for every instance.
     */
    private static int mUploadRetryMaxTimes = StatisticAgent.UPLOAD_RETRY_DEFAULT_TIMES;
    private static final int UPLOAD_RETRY_DEFAULT_TIMES = 2;
    /**
     * Milliseconds, 300000 by default: the delay before a scheduled flush, and the wait between
     * rounds once the retries are spent.
     */
    private static final int UPLOAD_INTERVAL = 5 * 60 * 1000;

    private static final int SIZE_10_K = 1024 * 10;
    /**
     * A failed batch holding a single record whose JSON text exceeds 35840 characters is deleted
     * anyway, so that record is not resent on every attempt.
     */
    private static final int MAX_RETRY_RECORD_SIZE = 1024 * 35;
    /**
     * Length of an empty JSONArray's text, "[]"; notEnoughData uses it to tell that a batch is
     * still empty.
     */
    private static final int JSON_ARRAY_TO_STRING_EMPTY_LENGTH = 2;

    private Handler mWorkHandler;
    private Looper mWorkLooper;
    /**
     * The worker handles only MSG_ON_SESSION, MSG_SAVE_RECORD_TO_TABLE,
     * MSG_UPLOAD_ALL_RECORD_TO_SERVER and MSG_FLUSH_COMPLETE_DATA; the other codes only get names
     * in getMessage.
     */
    private static final int MSG_ON_SESSION = 0x7000;
    private static final int MSG_SAVE_RECORD_TO_TABLE = 0x7001;
    private static final int MSG_UPLOAD_RECORD_TO_SERVER = 0x7002;
    private static final int MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER = 0x7003;
    private static final int MSG_UPLOAD_ALL_RECORD_TO_SERVER = 0x7004;
    private static final int MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER = 0x7005;
    private static final int MSG_FLUSH_COMPLETE_DATA = 0x7006;

    private static final String KEY_ONLINE_PARAMS = "data_statistics";
    private static final String KEY_UPLOAD_INTERVAL = "upload_interval";
    private static final String KEY_UPLOAD_RETRY_TIMES = "upload_retry_times";
    private static final String KEY_UPLOAD_URL = "statistic";
    private static final String KEY_BACKUP_UPLOAD_URL = "backup_statistic";

    public static Context mContext;

    private StatisticIO mDBIO;
    private ParamParser mParamParser;

    /**
     * Set when deleting an uploaded batch returned a negative count; the next uploadRecordToServer
     * call then deletes its batch's ids instead of posting them.
     */
    private boolean mDeleteRecordFail = false;
    private static boolean mIsUploadError = false;// 统计状态：主要判断当前状态，如果上传失败，则使用备用url
    /**
     * Replaced only by a positive upload_interval online parameter.
     */
    private int mUploadInterval = UPLOAD_INTERVAL;
    /**
     * Counts failed upload rounds; reset by a successful post, by a new uploadable record and by
     * exit.
     */
    private int mUploadRetryTimes = 0;
    // 临时表 -> 正式表，flush 时将临时表中的记录转存到正式表
    private final String[][] TEMP_TABLE_MAP = new String[][] { {
        "tempdatacustom", "customdata"
    } };

    /**
     * Starts AppStatistics and registers a parser for the data_statistics online parameters; a
     * JSON error in those parameters is caught, so the current interval and retry limit stay.
     */
    public StatisticAgent(Context context) {
        super(context);
        Log.d(TAG, "StatisticAgent: this is old agent >>> " + this);
        mContext = context;
        mDBIO = StatisticIO.getInstance(context);
        AppStatistics.getInstance(context).start();
        mParamParser = new ParamParser(KEY_ONLINE_PARAMS ,true) {
            @Override
            public void parse(String onlineParams) {
                try {
                    LogUtil.i(TAG, "__ online params = " + onlineParams);
                    JSONObject obj = new JSONObject(onlineParams);
                    parseInterval(obj);
                    parseRetryTimes(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        OnlineParamsLoader.readParamConfig(mParamParser);
    }

    @Override
    public void flush() {
        // The table move runs on the calling thread before the upload is queued on the worker, so
        // the batch that follows sees the moved rows.
        checkTempData();
        flushCompleteData();
        StatisticErrorAgent.getInstance().flush();
        AppStatistics.getInstance(mContext).start();
    }

    /**
     * Puts customdata back to undone and replaces any pending upload message with one that runs at
     * once; called from flush and from the worker on MSG_FLUSH_COMPLETE_DATA.
     */
    private void flushCompleteData() {
        initAllTaskList();
        sendMessage(MSG_UPLOAD_ALL_RECORD_TO_SERVER, 0);
    }

    /**
     * Copies every row of each temporary table into its main table, then empties the temporary
     * table. An exception ends the whole loop, so a failing query also skips that table's
     * deletion.
     */
    private void checkTempData() {
        try {
            LogUtil.i(TAG, "checkTempData map len:" + TEMP_TABLE_MAP.length);
            for (int i = 0; i < TEMP_TABLE_MAP.length; i++) {
                List<Record> records = mDBIO.queryRecordsFromTable(TEMP_TABLE_MAP[i][0]);
                if (null != records && !records.isEmpty()) {
                    for (Record oRecord : records) {
                        mDBIO.addOrUpdateRecord(TEMP_TABLE_MAP[i][1], oRecord);
                    }
                }
                // Runs even when the temporary table had no rows.
                mDBIO.deleteAllRecordFromTable(TEMP_TABLE_MAP[i][0]);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSessionEvent(Map<String, Object> event) {
        // Parsing is handed to the worker, so the caller does no database work.
        getHandler().obtainMessage(MSG_ON_SESSION, event).sendToTarget();
    }

    /**
     * Runs on the worker. An invalid record is dropped; a valid one is queued as a save message,
     * so saves happen in the order the session events were handled.
     */
    private void getRecord(Map<String, Object> event) {
        RecordEntity record = new CustomRecord();
        LogUtil.i(TAG, "session event ---  : " + event + "  record : " + record);
        record.parseEvent(mContext, event);
        if (record.isValid()) {
            getHandler().obtainMessage(MSG_SAVE_RECORD_TO_TABLE, record).sendToTarget();
        }
    }

    @Override
    public List<String> getPathNames() {
        return PathStatistics.getInstance().getPathNames();
    }

    @Override
    public Map<String, List<String>> getPathEvents() {
        return PathStatistics.getInstance().getPathEvents();
    }

    /**
     * Quits both worker threads and drops their queued messages; the next getHandler call starts a
     * fresh statistic thread.
     */
    public synchronized void exit() {
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacksAndMessages(null);
            Looper looper = mWorkHandler.getLooper();
            // Keeps the application's main looper from being quit.
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
            mWorkHandler = null;
        }

        if (mAlvilinErrorHandler != null) {
            mAlvilinErrorHandler.removeCallbacksAndMessages(null);
            mAlvilinErrorHandler.getLooper().quit();
            mAlvilinErrorHandler = null;
        }

        mUploadRetryTimes = 0;
        AppStatistics.getInstance(mContext).stop();
        OnlineParamsLoader.unregisterUpdateNotify(mParamParser);
    }

    private void sendMessage(int msg, long delayMillis) {
        sendMessage(msg, delayMillis, true);
    }

    /**
     * With needUnique, a pending message of the same kind is removed first, so a new call
     * reschedules instead of adding one; writeRecord passes false and relies on the handler's own
     * removal.
     */
    private void sendMessage(int msg, long delayMillis, boolean needUnique) {
        if (needUnique) {
            getHandler().removeMessages(msg);
        }
        getHandler().sendEmptyMessageDelayed(msg, delayMillis);
        LogUtil.i(TAG, "handle message " + getMessage(msg) + " delay " + delayMillis);
    }

    private synchronized Handler getHandler() {
        // Created lazily and again after exit(); all database and network work runs on this one
        // thread, so it is serialized. A worker that exit() quit while it ran gets a handler on its
        // own quit looper, so its follow-up messages are dropped and no new thread starts.
        if (mWorkHandler == null && mWorkLooper != null && Looper.myLooper() == mWorkLooper) {
            return new Handler(mWorkLooper);
        }
        if (mWorkHandler == null) {
            HandlerThread thread = new HandlerThread("statistic_thread");
            thread.start();
            mWorkLooper = thread.getLooper();
            mWorkHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                    case MSG_ON_SESSION:
                        if (message.obj instanceof Map) {
                            getRecord((Map<String, Object>) message.obj);
                        }
                        break;
                    case MSG_SAVE_RECORD_TO_TABLE:
                        if (message.obj instanceof RecordEntity) {
                            writeRecord((RecordEntity) message.obj);
                        }
                        break;
                    case MSG_UPLOAD_ALL_RECORD_TO_SERVER:
                        tryUploadAllRecordToServer();
                        break;
                    case MSG_FLUSH_COMPLETE_DATA:
                        // Drops the other flush messages queued by a burst of writes, so one flush
                        // serves all of them.
                        removeMessages(MSG_FLUSH_COMPLETE_DATA);
                        flushCompleteData();
                        break;
                    default:
                        break;
                    }
                }
            };
        }
        return mWorkHandler;
    }

    /**
     * Saves the record. States 0 and 2 count as uploadable: they reset the retry count and
     * schedule a flush mUploadInterval later (300000 ms by default).
     */
    private void writeRecord(RecordEntity record) {
        record.writeRecord(mDBIO);
        if (isUploadState(record)) {
            mUploadRetryTimes = 0; // 重置重试次数，并在上传间隔后上传
            sendMessage(MSG_FLUSH_COMPLETE_DATA, mUploadInterval, false);
        }
    }

    private boolean isUploadState(RecordEntity record) {
        int state = record.getState();
        return state == 2 || state == 0;
    }

    /**
     * Scans customdata for the ACTIVE_USER_ID record; on the first match it sends two custom
     * events through WDKService and stops. It runs before every upload attempt, so the events
     * repeat while that record remains.
     */
    private void checkActiveUserByMTA() {
        List<Record> records = getAllRecords("customdata");
        LogUtil.i(TAG, "MTA: all records are " + records.toString());
        for (Record record : records) {
            if (ACTIVE_USER_ID.equals(record.mId)) {
                LogUtil.i(TAG, "MTA: active record is --> " + record.toString());
                WDKService.trackCustomEvent(ApplicationInfo.sContext,
                        "alvilin_active_user", new String[0]);
                WDKService.trackCustomEvent(ApplicationInfo.sContext,
                        "APP_ACTIVITY_RESUME", new String[0]);
                break;
            }
        }
    }

    // 可以完成的任务，将需要完成的任务的表名加到此map中，每次执行上传后根据状态判断是否已经完成
    private final static LinkedHashMap<String, Boolean> ALL_TASK_LIST = new LinkedHashMap<String, Boolean>();
    // 初始化各任务状态
    static {
        initAllTaskList();
    }

    /**
     * Sets customdata back to false; the LinkedHashMap keeps insertion order, so hasUnDoneTask
     * checks tasks in the order they were added.
     */
    private static void initAllTaskList() {
        ALL_TASK_LIST.put("customdata", false);
    }

    /**
     * One upload round on the worker. It stops if no task is pending, or if the task's table is
     * empty, which marks it done. Otherwise it posts one batch, and after a success checks the
     * table again. While the task stays undone, the next round comes 10 to 30 seconds later if
     * retries remain, else after mUploadInterval. Example with the limit of 2: the first failure
     * gives a short delay; after the second, retries equal the limit and the wait is the full
     * interval.
     */
    private void tryUploadAllRecordToServer() {
        String task = hasUnDoneTask(ALL_TASK_LIST);
        if (null != task && !checkDataEmpty(task)) {
            checkActiveUserByMTA();
            if (uploadRecordToServer(task, getUploadUrl())) {
                checkDataEmpty(task);
            }
        }

        if (hasUnDoneTask(ALL_TASK_LIST) != null) {
            if (retryUpload()) {
                sendMessage(MSG_UPLOAD_ALL_RECORD_TO_SERVER, getRandomDelay(3));
            } else {
                sendMessage(MSG_UPLOAD_ALL_RECORD_TO_SERVER, mUploadInterval);
            }
        }
    }

    /**
     * Marks the task done only when the query returns an empty list; a null result leaves it
     * pending and returns false.
     */
    private boolean checkDataEmpty(String task) {
        boolean isEmpty = false;
        List<Record> allData = getAllRecords(task);
        if (null != allData && allData.isEmpty()) {
            setTaskDone(ALL_TASK_LIST, task, true);
            isEmpty = true;
        }
        return isEmpty;
    }

    private boolean retryUpload() {
        return mUploadRetryTimes < mUploadRetryMaxTimes;
    }

    /**
     * Sends one batch from the table and deletes its rows on success. A lone record over 35840
     * characters counts as success even after a failed post. An empty batch or a failed post
     * increments mUploadRetryTimes and returns false.
     */
    private boolean uploadRecordToServer(String tableName, String url) {
        JSONArray uploadData = new JSONArray();
        final ArrayList<String> uploadIdList = new ArrayList<String>();
        getUploadData(tableName, uploadData, uploadIdList);

        if (uploadData.length() > 0) {
            String uploadContent = uploadData.toString();
            LogUtil.i(TAG, "upload " + tableName + " to url :" + url);
            LogUtil.i(TAG, tableName + " uploadContent " + uploadContent);
            // A previous deletion failed: this round deletes the current batch's ids without
            // posting and reports success, keeping the flag set if this deletion fails too.
            if (mDeleteRecordFail) {
                mDeleteRecordFail = mDBIO.deleteRecords(uploadIdList, tableName) < 0;
                Log.d(TAG, "delete table " + tableName + " is FAIL ? " + mDeleteRecordFail);
                return true;
            }
            if (postStringToServer(url, uploadContent) // 上传成功
                    || (uploadData.length() == 1 && uploadContent
                            .length() > MAX_RETRY_RECORD_SIZE)) {

                mUploadRetryTimes = 0;
                mDeleteRecordFail = mDBIO.deleteRecords(uploadIdList, tableName) < 0;
                return true;
            }
        }
        mUploadRetryTimes++;
        return false;
    }

    // 从表中取出待上传的记录，总长度不超过10k
    private void getUploadData(String tableName, JSONArray uploadData,
            final ArrayList<String> uploadIdList) {
        // Walks rows in query order and adds each parsed content with its id until notEnoughData
        // refuses one; a row whose content is not valid JSON is skipped without ending the walk.
        List<Record> originData = getAllRecords(tableName);
        final Iterator<Record> iterator = originData.iterator();
        while (iterator.hasNext()) {
            Record uploadRecord = iterator.next();
            try {
                JSONObject json = new JSONObject(uploadRecord.mContent);
                if (notEnoughData(uploadData, json)) {
                    uploadIdList.add(uploadRecord.mId);
                    uploadData.put(json);
                } else {
                    LogUtil.i(TAG, "content length longer than 10k >>>>>> ");
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a record if the batch is empty and the record alone is 10240 characters or more, so
     * an oversized record goes out alone. It also accepts one if the batch text plus the record
     * stays under 10240. Example: empty batch, 12000-character record: 2 <= 2 and 12000 >= 10240,
     * accepted. The next record is then measured against 12002 characters and refused. A
     * 6000-character batch plus a 5000-character record gives 11000, refused.
     */
    private boolean notEnoughData(JSONArray uploadData, JSONObject json) {
        int dataLength = json.toString().length();
        int totalLength = uploadData.toString().length();
        return totalLength <= JSON_ARRAY_TO_STRING_EMPTY_LENGTH && dataLength >= SIZE_10_K
                || totalLength + dataLength < SIZE_10_K;
    }

    private List<Record> getAllRecords(String taskTableName) {
        return mDBIO.queryRecordsFromTable(taskTableName);
    }

    /**
     * Returns the first key whose value is false, in map order, or null when every value is true.
     */
    private String hasUnDoneTask(HashMap<String, Boolean> taskList) {
        String task = null;
        Iterator<String> keyIterator = taskList.keySet().iterator();
        while (keyIterator.hasNext()) {
            task = keyIterator.next();
            if (isTaskDone(taskList, task)) {
                task = null;
            } else {
                LogUtil.i(TAG, "hasUnDoneTask >>>>  task : " + task + " is NOT DONE.");
                return task;
            }
        }
        LogUtil.i(TAG, "hasUnDoneTask >>>> all task is DONE.");
        return task;
    }

    private Boolean isTaskDone(HashMap<String, Boolean> taskList, String task) {
        return taskList.get(task);
    }

    private void setTaskDone(HashMap<String, Boolean> taskList, String task, boolean done) {
        taskList.put(task, done);
    }

    /**
     * Picks the statistic URL unless the last primary post failed, in which case it picks
     * backup_statistic; each falls back to its built-in default when empty.
     */
    private String getUploadUrl() {
        String url = null;
        if (!mIsUploadError) {
            url = UrlParamsModel.getHttpUrl(KEY_UPLOAD_URL);
            LogUtil.i(TAG, "upload url: " + url);
            url = RecordEntity.isEmptyString(url) ? DEFAULT_UPLOAD_URL : url;
        } else {
            url = UrlParamsModel.getHttpUrl(KEY_BACKUP_UPLOAD_URL);
            LogUtil.i(TAG, "upload url: " + url);
            // 如果为空则使用备用域名
            url = RecordEntity.isEmptyString(url) ? CUSTOMSTAT_BACKUP_URL : url;
        }

        return url;
    }

    /**
     * optInt yields 0 for a missing or non-numeric key, so only a positive value replaces the
     * interval.
     */
    private void parseInterval(JSONObject obj) {
        int uploadInterVal = obj.optInt(KEY_UPLOAD_INTERVAL);
        LogUtil.i(TAG, "upload interval --- " + uploadInterVal);
        if (uploadInterVal > 0) {
            mUploadInterval = uploadInterVal;
        }
    }

    private void parseRetryTimes(JSONObject obj) {
        int retryMaxTimes = obj.optInt(KEY_UPLOAD_RETRY_TIMES);
        LogUtil.i(TAG, "upload retry max times --- " + retryMaxTimes);
        if (retryMaxTimes > 0) {
            mUploadRetryMaxTimes = retryMaxTimes;
        }
    }

    // 专供base 64 解码
    private String getDecodeUrl(String orignUrl) {
        // Returns the input unchanged when Base64 decoding throws; decoded bytes become text in
        // the platform default charset.
        try {
            orignUrl = new String(Base64.decode(orignUrl.getBytes(), Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return orignUrl;
    }

    /**
     * Yields a whole multiple of 10 seconds from 10000 up to scope × 10000 ms; scope 3 gives
     * 10000, 20000 or 30000.
     */
    private int getRandomDelay(int scope) {
        return (new Random().nextInt(scope) + 1) * 10 * 1000;
    }

    private String getMessage(int msg) {
        String message = "MSG_UNKNOWN";
        switch (msg) {
        case MSG_SAVE_RECORD_TO_TABLE:
            message = "MSG_SAVE_RECORD_TO_TABLE";
            break;
        case MSG_UPLOAD_RECORD_TO_SERVER:
            message = "MSG_UPLOAD_RECORD_TO_SERVER";
            break;
        case MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER:
            message = "MSG_UPLOAD_REAL_TIME_RECORD_TO_SERVER";
            break;
        case MSG_UPLOAD_ALL_RECORD_TO_SERVER:
            message = "MSG_UPLOAD_ALL_RECORD_TO_SERVER";
            break;
        case MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER:
            message = "MSG_UPLOAD_AD_COUNT_RECORD_TO_SERVER";
            break;
        case MSG_FLUSH_COMPLETE_DATA:
            message = "MSG_FLUSH_COMPLETE_DATA";
            break;
        case MSG_UPLOAD_ALVILIN_ERROR_RECORD:
            message = "MSG_UPLOAD_ALVILIN_ERROR_RECORD";
            break;
        }
        return message;
    }

    // 错误日志的记录用一个单独的线程来处理，不会加载和正常的统计写入一起
    private static final int MSG_UPLOAD_ALVILIN_ERROR_RECORD = 0x8001;
    private Handler mAlvilinErrorHandler;

    /**
     * Starts error_record_thread on first use, then reschedules the message the way sendMessage
     * does with needUnique; exit quits this thread and clears the handler.
     */
    private void handleUploadAlvilinErrorRecord(int msg, long delayMillis) {
        if (mAlvilinErrorHandler == null) {
            HandlerThread thread = new HandlerThread("error_record_thread");
            thread.start();
            mAlvilinErrorHandler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message message) {
                    switch (message.what) {
                    case MSG_UPLOAD_ALVILIN_ERROR_RECORD:
                        uploadAlvilinErrorToserver();
                        break;
                    default:
                        break;
                    }
                }
            };
        }
        mAlvilinErrorHandler.removeMessages(msg);
        mAlvilinErrorHandler.sendEmptyMessageDelayed(msg, delayMillis);
        LogUtil.i(TAG, "handle message  " + getMessage(msg) + "  delay :" + delayMillis);

    }

    private void uploadAlvilinErrorToserver() {
    }

    /**
     * The properties that every error event carries.
     */
    public static Properties getCommonProperties() {
        Properties prop = new Properties();
        prop.put("uuid", AlvilinSettingProxy.getInstance().getLocalUuid());
        prop.put("os_version", Build.VERSION.RELEASE);
        return prop;
    }

    /**
     * Posts the file as text to the statistics url, with uuid, type and time as query
     * parameters. Returns 0 on status 200, -1 on any failure.
     */
    public static int postLogFile(String path, String uuid, int type, long time) {
        HttpClient httpClient = createHttpClient();
        try {
            // Uses the primary URL only and leaves mIsUploadError untouched.
            String url = UrlParamsModel.getHttpUrl(KEY_UPLOAD_URL);
            url = RecordEntity.isEmptyString(url) ? DEFAULT_UPLOAD_URL : url;
            Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("uuid", uuid)
                    .appendQueryParameter("type", String.valueOf(type))
                    .appendQueryParameter("time", String.valueOf(time)).build();
            HttpPost httpPost = new HttpPost(uri.toString());
            // The whole file is read into memory, with its line breaks removed by
            // getStringFromInputStream.
            StringEntity strEntity = new StringEntity(
                    getStringFromInputStream(new FileInputStream(path)), "UTF-8");
            strEntity.setContentType("text/plain");
            httpPost.setEntity(strEntity);
            HttpResponse response = httpClient.execute(httpPost);
            LogUtil.i(TAG, "post log file " + path + " status " + response.getStatusLine());
            if (response.getStatusLine().getStatusCode() == 200) {
                return 0;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            // Each call builds its own client, so shutting its manager down frees the connection
            // whether or not the post succeeded.
            httpClient.getConnectionManager().shutdown();
        }
        return -1;
    }

    /**
     * Joins lines with no separators, since readLine drops line terminators, and closes the
     * stream. It returns an empty string on a read error; available() only sizes the first buffer.
     */
    private static String getStringFromInputStream(InputStream is) {
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder(is.available());
            String line;
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(is);
            closeIO(reader);
        }
        return "";
    }

    /**
     * Posts JSON text and returns true only on status 200. It reads and clears mIsUploadError on
     * entry, so after a post to the backup URL the next upload goes to the primary again; only a
     * failed primary post sets the flag again.
     */
    private static boolean postStringToServer(String url, String data) {
        String errMsg = null;

        final boolean isBackupUrl = mIsUploadError;
        if (mIsUploadError) {
            mIsUploadError = false;
        }

        HttpClient httpClient = createHttpClient();
        try {
            HttpPost httpPost = new HttpPost(url);
            StringEntity strEntity = new StringEntity(data, "UTF-8");
            strEntity.setContentType("application/json");
            httpPost.setEntity(strEntity);

            // execute HTTP post request
            HttpResponse response = httpClient.execute(httpPost);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                return true;
            }

            errMsg = "ErrorCode = " + statusCode;
            response.getEntity().consumeContent();

        } catch (Throwable th) {
            th.printStackTrace();
            errMsg = th.toString();
        } finally {
            // The finally block runs on success too; then errMsg is null, the flag stays clear and
            // recordErrorMessage receives null.
            httpClient.getConnectionManager().shutdown();
            Log.d("upload", "errMsg = " + errMsg);
            // 如果主url出错，下次使用备用url
            if (!isBackupUrl && !StringUtil.isEmptyString(errMsg)) {
                mIsUploadError = true;
            }
            StatisticErrorAgent.getInstance().recordErrorMessage(errMsg, isBackupUrl);
        }
        Log.v(TAG, "post string to server failed");
        return false;
    }

    /**
     * 5-second connect and read timeouts, an 8 KB socket buffer and no stale-connection checks.
     */
    private static HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 5 * 1000);
        HttpConnectionParams.setSoTimeout(params, 5 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        return params;
    }

    /**
     * Registers only the http scheme on port 80 and follows redirects; each caller shuts the
     * client's manager down after its one request.
     */
    private static DefaultHttpClient createHttpClient() {
        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        final SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        final HttpParams httpParams = createHttpParams();
        HttpClientParams.setRedirecting(httpParams, true);
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams,
                supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

    /**
     * A close error is printed and swallowed, so a failure closing one stream does not stop the
     * next close.
     */
    private static void closeIO(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
