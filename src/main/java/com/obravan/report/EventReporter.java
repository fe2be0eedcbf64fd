/*
 * Delivers game event records to the report server, either at once or through files on disk.
 * reportSync posts one record on the app queue and, when the reply is not "ok", falls back to
 * reportAsync. reportAsync appends the record to an active log file under a shared lock and
 * renames that file into an archive once it passes 64 KB. startReport must be called before either
 * path sends anything; it loads settings from the local config and schedules reportPendingLogs.
 * Each run archives the active file, gzips a size-capped batch of archives into one body and
 * uploads it, deleting those files only on HTTP 200.
 */
package com.obravan.report;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.config.ExConfigUpdater;
import com.obravan.net.Hosts;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.FileUtils;
import com.obravan.sdk.common.utils.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class EventReporter {
    private static final String TAG = "ENJOY_REPORT";
    /**
     * Held by reportAsync and by the collect-and-compress phase of reportPendingLogs, so a record
     * is not appended while the active file is being renamed or the batch is being read.
     */
    private static final Lock _fileOpLock = new ReentrantLock();
    /**
     * Archived files of this size or larger are deleted without being sent. The value also caps
     * the total raw bytes in one upload.
     */
    private static final long MAX_FILE_SIZE = 128 * 1024;
    /**
     * Archived files of 8 bytes or less are deleted without upload.
     */
    private static final long MIN_FILE_SIZE = 8;
    /**
     * Once the active file exceeds 64 * 1024 = 65536 bytes, the next append archives it first.
     */
    private static final long LOG_FILE_VOLUME_SIZE = 64 * 1024;
    private static final String LOG_FILE_NAME = "enjoy_game_events";
    /**
     * Written after every record, so a file holds records as {json}===\n one after another.
     */
    private static final String LOG_SEPARATOR = "===\n";
    /**
     * Only startReport can turn this on; until then reportSync and reportAsync drop every record.
     */
    private static boolean _enabled = false;
    private static boolean _isStarted = false;
    /**
     * Set while a scheduled run is in progress, so an overlapping run returns at once instead of
     * uploading the same files twice.
     */
    private static boolean _isWorking = false;
    /**
     * Overridden by the config key "expired". It applies to the active file in reportAsync and to
     * archived files in getPendingFiles.
     */
    private static long _fileExpireTimeInDays = 7;
    private static String _logPath = null;

    // 直接处理
    static void reportSync(final JSONObject json) {
        // Sends one record in the background with 3000 ms connect and read timeouts. Any reply
        // other than "ok" after trimming, including null, hands the same object to reportAsync, so
        // it goes out with a later batch.
        if (!_enabled) {
            Log.w(TAG, "reportSync disabled.");
            return;
        }

        if (json == null) {
            return;
        }

        App.executeInQueue(new Runnable() {
            @Override
            public void run() {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Report Event => " + json.toString());
                }

                String result = HttpUtils.doPost(Hosts.getEventReportUrl(), 3000, 3000, json);
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Report Event Response => " + result);
                }

                if (!"ok".equals(result == null ? null : result.trim())) {
                    reportAsync(json);
                }
            }
        });
    }

    /**
     * Runs its setup once, because _isStarted is set before the enabled check. A call that finds
     * reporting disabled therefore also makes later calls return early.
     */
    public static synchronized void startReport() {
        if (_isStarted) {
            return;
        }

        _isStarted = true;
        long delay = 15 * 1000;
        long period = 60 * 1000;
        int timeout = 15 * 1000;
        // Reads report.enabled (1 turns reporting on), plus delay, period and timeout, with
        // defaults 15000, 60000 and 15000. The timeout becomes the upload read timeout. It also
        // reads expired in days, default 7.
        JSONObject config = ExConfigUpdater.getLocalConfig();
        if (config != null) {
            JSONObject reportConfig = config.optJSONObject("report");
            if (reportConfig != null) {
                _enabled = reportConfig.optInt("enabled", 0) == 1;
                delay = reportConfig.optLong("delay", delay);
                period = reportConfig.optLong("period", period);
                timeout = reportConfig.optInt("timeout", timeout);
                _fileExpireTimeInDays = reportConfig.optLong("expired", _fileExpireTimeInDays);
            }
        }

        if (!_enabled) {
            Log.w(TAG, "Report disabled.");
            return;
        }

        if (App.IS_DEBUG_MODE) {
            Log.d(TAG, "startReport => " + delay +  " : " + period + " : " + timeout + " : " + _fileExpireTimeInDays);
        }

        final int finalTimeout = timeout;
        App.schedule(new Runnable() {
            @Override
            public void run() {
                if (_isWorking) {
                    return;
                }

                _isWorking = true;
                try {
                    reportPendingLogs(finalTimeout);
                } catch (Exception e) {
                    Log.e(TAG, "reportPendingLogs Error => " + e, e);
                } finally {
                    _isWorking = false;
                }
            }
        }, delay, period);
    }

    private static void reportPendingLogs(int timeout) {
        List<File> logFiles;
        byte[] logData;
        // The lock only guards collecting and compressing the files, not the upload
        _fileOpLock.lock();
        try {
            // An early return from inside the try still releases the lock through finally.
            logFiles = getPendingFiles();
            if (logFiles == null || logFiles.isEmpty()) {
                Log.d(TAG, "reportPendingLogs => nothing to report.");
                return;
            }

            logData = getGzipData(logFiles);
            if (logData == null || logData.length <= 0) {
                Log.e(TAG, "reportPendingLogs gzip data is empty.");
                return;
            }
        } finally {
            _fileOpLock.unlock();
        }

        HttpURLConnection urlConn = null;
        OutputStream outputStream = null;
        try {
            // The connect timeout is fixed at 3 seconds; the configured timeout only limits
            // reading the response.
            urlConn = (HttpURLConnection)(new URL(Hosts.getEventLogUploadUrl())).openConnection();
            urlConn.setConnectTimeout(3 * 1000);
            urlConn.setReadTimeout(timeout);
            urlConn.setRequestProperty("Content-Type", "application/octet-stream");
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);

            outputStream = urlConn.getOutputStream();
            outputStream.write(logData);
            outputStream.flush();
            int code = urlConn.getResponseCode();
            Log.d(TAG, "reportPendingLog response : " + code + " => " + Hosts.getEventLogUploadUrl());

            // Any other status, or an exception, leaves the archived files in place, so the next
            // scheduled run sends them again along with newer ones.
            if (HttpURLConnection.HTTP_OK == code) {
                for (File file : logFiles) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reportPendingLog Error => " + e, e);
        } finally {
            IOUtils.close(outputStream);
            IOUtils.disconnect(urlConn);
        }
    }

    /**
     * Streams every file through one gzip stream, so the body is a single compressed concatenation
     * of the files. dataLength counts raw bytes only for the debug log. Any read error drops the
     * whole batch by returning null.
     */
    private static byte[] getGzipData(List<File> logFiles) {
        long dataLength = 0;
        FileInputStream inputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            byte[] buffer = new byte[4096];
            for (File logFile : logFiles) {
                if (App.IS_DEBUG_MODE) {
                    Log.d(TAG, "Gzip report file => " + logFile.getAbsolutePath());
                }

                try {
                    inputStream = new FileInputStream(logFile);

                    int reads = 0;
                    while ( (reads = inputStream.read(buffer)) != -1 ) {
                        dataLength += reads;
                        gzipOutputStream.write(buffer, 0, reads);
                    }
                } finally {
                    IOUtils.close(inputStream);
                    inputStream = null;
                }
            }
            // finish writes the gzip trailer; without it the buffer would hold an incomplete
            // archive.
            gzipOutputStream.finish();
            gzipOutputStream.flush();
            byte[] gzipData = byteArrayOutputStream.toByteArray();
            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "reportPendingLog request data length: " + gzipData.length + " / " + dataLength);
            }
            return gzipData;
        } catch (Exception e) {
            Log.e(TAG, "getGzipData Error => " + e, e);
            return null;
        } finally {
            IOUtils.close(gzipOutputStream);
        }
    }

    // 异步操作：丢进文件
    static void reportAsync(JSONObject json) {
        // Stamps the record with "ets" (current milliseconds), which changes the caller's object,
        // then appends it while holding the lock.
        if (!_enabled) {
            Log.w(TAG, "reportAsync disabled.");
            return;
        }

        if (json == null) {
            return;
        }

        String logPath = null;
        _fileOpLock.lock();
        try {
            json.put("ets", System.currentTimeMillis());

            if (App.IS_DEBUG_MODE) {
                Log.d(TAG, "reportAsync => " + json.toString());
            }

            logPath = getLogPath();
            File pathFile = new File(logPath);
            if (!pathFile.exists()) {
                if (!pathFile.mkdirs()) {
                    Log.e(TAG, "Log Path Unavailable => " + logPath);
                    return;
                }
            }

            // Example: with a 7-day expiry, an active file last modified 8 days ago is deleted and
            // a fresh one is created. A current file of 70000 bytes is first renamed to an
            // archive.
            File logFile = new File(logPath + File.separatorChar + LOG_FILE_NAME);
            if (logFile.exists()) {
                if (isFileExpired(logFile)) {
                    boolean removeResult = logFile.delete();
                    Log.w(TAG, "Log File Expired => " + logFile.getAbsolutePath() + " : " + new Date(logFile.lastModified()) + logFile.length() + " removed : " + removeResult);
                } else {
                    if (logFile.length() > LOG_FILE_VOLUME_SIZE) {
                        // If the rename fails, the record is dropped rather than written to the
                        // oversized file.
                        if (!archiveActiveLogFile(logPath)) {
                            return;
                        }
                    }
                }
            }

            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    Log.e(TAG, "Log File Access Error => " + logFile.getAbsolutePath());
                    return;
                }
            }

            FileUtils.appendToFile(logFile, json.toString() + LOG_SEPARATOR);
        } catch (Exception e) {
            Log.e(TAG, "addToPendingFile Fail => " + e, e);
        } finally {
            _fileOpLock.unlock();
        }
    }

    /**
     * Computed once and cached: "game_report" under FileUtils.getSDCardGameDataPath, or under the
     * app's internal files directory when that path is empty.
     */
    private static String getLogPath() {
        if (_logPath == null) {
            String sdCardPath = FileUtils.getSDCardGameDataPath();
            if (TextUtils.isEmpty(sdCardPath)) {
                sdCardPath = GameApplication.getInstance().getFilesDir().getAbsolutePath();
            }

            _logPath = sdCardPath + File.separator + "game_report";
        }
        return _logPath;
    }

    private static List<File> getPendingFiles() {
        File[] reportFiles;
        String logPath = getLogPath();
        File pendingPathFile = new File(logPath);
        if (!pendingPathFile.exists() || !pendingPathFile.isDirectory()) {
            Log.d(TAG, "No Pending Data File => " + logPath);
            return null;
        }

        // Archiving first moves the records written so far into the batch. The exact-name check
        // below then skips any active file created afterwards.
        if (!archiveActiveLogFile(logPath)) {
            return null;
        }

        reportFiles = pendingPathFile.listFiles();
        if (reportFiles == null || reportFiles.length < 1) {
            return null;
        }

        List<File> logFiles = new ArrayList<>();
        long sumReportFileLength = 0;
        for (File file : reportFiles) {
            if (file.isFile() && file.getName().startsWith(LOG_FILE_NAME) && !file.getName().equals(LOG_FILE_NAME)) {
                long fileLength = file.length();
                if (isFileExpired(file) || fileLength <= MIN_FILE_SIZE || fileLength >= MAX_FILE_SIZE) {
                    boolean removeResult = file.delete();
                    Log.w(TAG, "Pending File Expired or Size is invalid => " + file.getAbsolutePath() + " : " + new Date(file.lastModified()) + file.length() + " removed : " + removeResult);
                } else {
                    sumReportFileLength += fileLength;
                    // Example: valid archives of 50 KB, 60 KB and 30 KB in listing order give
                    // running sums of 50, 110 and then 140 KB. 140 exceeds 128 KB, so only the
                    // first two are sent and the loop stops, leaving later files, even expired
                    // ones, for the next run.
                    if (sumReportFileLength > MAX_FILE_SIZE) {
                        break;
                    }

                    logFiles.add(file);
                }
            }
        }

        return logFiles;
    }

    private static boolean archiveActiveLogFile(String logPath) {
        try {
            File activeFile = new File(logPath + File.separatorChar + LOG_FILE_NAME);
            if (activeFile.exists()) {
                // The archive name adds a dot and the current milliseconds, which keeps the
                // LOG_FILE_NAME prefix that getPendingFiles filters on.
                if (!activeFile.renameTo(new File(activeFile.getAbsolutePath() + "." + System.currentTimeMillis()))) {
                    Log.e(TAG, "archiveActiveLogFile error => " + activeFile.getAbsolutePath());
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "archiveActiveLogFile error => " + e, e);
            return false;
        }

        return true;
    }

    private static boolean isFileExpired(File file) {
        // With the default 7 days, the limit is 7 * 24 * 60 * 60 * 1000 = 604800000 ms since the
        // last modification.
        return System.currentTimeMillis() - file.lastModified() > _fileExpireTimeInDays * 24L * 60 * 60 * 1000;
    }

    public static boolean isEnabled() {
        return _enabled;
    }
}
