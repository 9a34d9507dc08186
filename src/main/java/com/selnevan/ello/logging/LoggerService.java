/*
 * Runs a background logger as an Android service. Any thread can call the static logMessage or
 * sendLogs, which post messages to a handler on a dedicated background thread. That handler
 * appends timestamped lines to two alternating files in the app's files directory, zips them with
 * the native log files, and opens a mail intent carrying the zip. onCreate must run first, since
 * it creates the handler, sets the file paths and loads the per-file line limit from settings;
 * before that, and after onDestroy, both static calls do nothing.
 */
package com.selnevan.ello.logging;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import android.support.v4.content.FileProvider;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.device.TelephonyInfo;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnSettings;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggerService extends Service {

    /**
     * Set in onCreate; the handler uses it for the external files directory, the telephony lookup
     * and the FileProvider URI.
     */
    static Context appContext = null;
    /**
     * Number of lines, not bytes, a log file takes before writing moves to the other file; loaded
     * in onCreate and replaced by MSG_SET_FILE_SIZE.
     */
    int logFileSize;

    private final static String TAG = "SmartChat:" + LoggerService.class.getSimpleName();

    private static String packageName = NgnAppInfo.getPackageName();
    // default values
    private static String logFile0Path = "/data/data/" + packageName
            + "/files/log0.txt";
    /**
     * All four paths are overwritten in onCreate from getFilesDir(), so these package-based values
     * apply only before the service is created.
     */
    private static String logFile1Path = "/data/data/" + packageName
            + "/files/log1.txt";
    private static String ndkLogFile0Path = "/data/data/" + packageName
            + "/files/ndklog0.txt";
    private static String ndkLogFile1Path = "/data/data/" + packageName
            + "/files/ndklog1.txt";

    /**
     * Set on each send to sclog.zip in the app's external files directory.
     */
    private static String logZipPath = null;

    /**
     * File handles for the two rotating logs; the handler recreates them if they are null.
     */
    File logFile0 = null;
    File logFile1 = null;
    /**
     * Lines written to each file since it was last started. Both start at zero for every service
     * instance, so lines already in the files from an earlier run are not counted.
     */
    int count0 = 0;
    int count1 = 0;
    private static String supportEmail = "support@logs.example";

    /**
     * 1 selects log0 and stream0, 2 selects log1 and stream1; when both files are full, rotation
     * reads it to choose which file to clear.
     */
    int currentFile = 1;
    /**
     * Opened on the first write to a file and kept open between messages; closed and nulled when a
     * file is cleared, when the disk is full and on destroy.
     */
    BufferedOutputStream stream0 = null;
    BufferedOutputStream stream1 = null;

    /**
     * Set true in onCreate and false in onDestroy; nothing in this class reads it.
     */
    public static boolean isRunning = false;
    /**
     * Used only on the handler thread, which matters because SimpleDateFormat holds mutable state
     * between calls.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    private Looper looper;

    // Message types
    private final static int MSG_LOG = 1;
    private final static int MSG_SEND_LOGS = 2;
    private final static int MSG_SET_FILE_SIZE = 3;

    /**
     * Static so the static logMessage and sendLogs can reach the live instance; it is null before
     * onCreate and after onDestroy, which turns those calls into no-ops.
     */
    private static LogHandler serviceHandler = null;

    // Handler that receives messages from the thread
    private final class LogHandler extends Handler {
        /**
         * Bound to the background thread's looper, so each message is handled one at a time in
         * posting order and all file writes stay off the caller's thread.
         */
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOG:
                    final String logStr = (String) msg.obj;
                    // The timestamp is taken when the handler processes the line, not when
                    // logMessage was called, so a backed-up queue shifts the times.
                    String txt = dateFormat.format(System.currentTimeMillis())
                            + " " + logStr;
                    try {
                        if (logFile0 == null) {
                            logFile0 = new File(logFile0Path);
                        }
                        if (logFile1 == null) {
                            logFile1 = new File(logFile1Path);
                        }
                        if (count0 < logFileSize) {
                            currentFile = 1;
                            count0++;
                        } else if (count0 >= logFileSize && count1 < logFileSize) {
                            currentFile = 2;
                            count1++;
                        } else if (count0 >= logFileSize && count1 >= logFileSize && currentFile == 2) {
                            logFile0.delete();
                            logFile0.createNewFile();
                            logFile0 = new File(logFile0Path);
                            count0 = 1;
                            currentFile = 1;
                            // Both streams are closed and nulled so the next write opens a fresh
                            // stream on the emptied file instead of the stale handle.
                            if (stream0 != null) {
                                stream0.close();
                            }
                            stream0 = null;
                            if (stream1 != null) {
                                stream1.close();
                            }
                            stream1 = null;
                        } else if (count0 >= logFileSize && count1 >= logFileSize && currentFile == 1) {
                            logFile1.delete();
                            logFile1.createNewFile();
                            logFile1 = new File(logFile1Path);
                            count1 = 1;
                            currentFile = 2;
                            if (stream1 != null) {
                                stream1.close();
                            }
                            stream1 = null;
                            if (stream0 != null) {
                                stream0.close();
                            }
                            stream0 = null;
                        }
                        txt += "\n";
                        if (currentFile == 1) {
                            // The stream opens without append mode, so it truncates the file; the
                            // first line after a service start therefore replaces whatever
                            // log0.txt held before.
                            if (stream0 == null) {
                                stream0 = new BufferedOutputStream(
                                        new FileOutputStream(logFile0));
                            }
                            if (stream0 != null) {
                                // Lines are buffered and not flushed one by one, so the newest
                                // lines may sit only in memory until a send, a clear or a close.
                                stream0.write(txt.getBytes());
                            }
                        } else {
                            if (stream1 == null) {
                                stream1 = new BufferedOutputStream(
                                        new FileOutputStream(logFile1));
                            }
                            if (stream1 != null) {
                                stream1.write(txt.getBytes());
                            }
                        }
                    } catch (IOException e) {
                        String message = e.getMessage();
                        Log.e(TAG, message);
                        // Only a full disk stops logging. Both logs are closed and deleted, a
                        // marker file is written in their place, and stopSelf leads to onDestroy.
                        // Any other write error is logged, and that line is lost.
                        if (message.contains("No space left on device")) {
                            closeLogFiles();
                            logFile0.delete();
                            logFile1.delete();

                            // Write a text file "logMsg.txt" noting that logging has stopped
                            final String appPackageName = NgnAppInfo.getPackageName();
                            File logMsgFile = new File("/data/data/" + appPackageName
                                    + "/files/logMsg.txt");
                            try {
                                logMsgFile.createNewFile();
                                FileOutputStream fOut = new FileOutputStream(logMsgFile);
                                BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(fOut));
                                osw.write("Stop logging as no space left in device");
                                osw.close();
                            } catch (IOException eio) {
                                Log.e(TAG, eio.getMessage());
                            }

                            stopSelf();

                        }

                    }
                    break;
                case MSG_SEND_LOGS:
                    File externalFilePath = new File(
                            appContext.getExternalFilesDir(null), "sclog.zip");
                    // logZipPath is set before the zip is attempted, so the mail step below uses
                    // this path even if zipping fails.
                    logZipPath = externalFilePath.getPath();
                    if (externalFilePath.exists()) {
                        externalFilePath.delete();
                    }
                    try {
                        FileOutputStream dest = new FileOutputStream(logZipPath);
                        ZipOutputStream out = new ZipOutputStream(
                                new BufferedOutputStream(dest));
                        out.setMethod(ZipOutputStream.DEFLATED);
                        Log.d(TAG, "Adding: " + logFile0Path);
                        // Entries are added in this order; files that do not exist are skipped.
                        // The zip reads what is on disk, so the buffered lines are written first.
                        if (stream0 != null) {
                            stream0.flush();
                        }
                        if (stream1 != null) {
                            stream1.flush();
                        }
                        addFileToZip(out, logFile0Path);
                        Log.d(TAG, "Adding: " + ndkLogFile0Path);
                        // The native log files are not written by this class; like the others,
                        // they are included only if present.
                        addFileToZip(out, ndkLogFile0Path);
                        Log.d(TAG, "Adding: " + logFile1Path);
                        addFileToZip(out, logFile1Path);
                        Log.d(TAG, "Adding: " + ndkLogFile1Path);
                        addFileToZip(out, ndkLogFile1Path);

                        // Closing finishes the archive. If any step throws, the error is logged
                        // and the mail is still started, with whatever file exists at the path or
                        // with no attachment.
                        out.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                    sendAttachmentinMail(logZipPath);
                    break;
                case MSG_SET_FILE_SIZE:
                    // Unboxes the Integer posted by onCreate. A zero or negative size is ignored
                    // and is neither stored nor applied.
                    int size = (int) msg.obj;
                    Log.d(TAG, "Enter setLogFileSize size: " + size);
                    if (size <= 0) {
                        return;
                    }
                    // The limit is saved so the next onCreate loads it, then applied at once. The
                    // counts are kept, so lowering the limit below a current count moves writing
                    // on at the next line.
                    NgnSettings settings = Engine.initMediaStack().getSettings();
                    settings.putInt(ConfigKeys.LOG_FILE_SIZE, size);
                    settings.reset();
                    logFileSize = size;
                    break;
            }
        }

        /**
         * Copies one file into a new zip entry named by its full path, 2048 bytes at a time. A
         * missing file is skipped with an info log; a read error is logged, and the caller goes on
         * with the next file.
         */
        private void addFileToZip(ZipOutputStream out, String fileName) {
            byte data[] = new byte[2048];
            File currentFile = new File(fileName);
            if (!currentFile.exists()) {
                Log.i(TAG, fileName + " does not exist");
                return;
            }

            FileInputStream fi = null;
            BufferedInputStream origin = null;
            try {
                fi = new FileInputStream(currentFile);
                origin = new BufferedInputStream(fi, 2048);
                out.putNextEntry(new ZipEntry(fileName));
                int count;
                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
            } catch (IOException e) {
                Log.e(TAG, "error while processing " + fileName + " " + e.getMessage());
            } finally {
                try {
                    if (origin != null) {
                        origin.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
                try {
                    if (fi != null) {
                        fi.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        /**
         * Builds an ACTION_SEND intent to the support address, limited to one mail app package.
         * The zip is attached as a FileProvider content URI rather than a raw file path.
         */
        private void sendAttachmentinMail(String fileName) {
            try {
                Log.d(TAG, "Enter sendAttachmentinMail fileName : " + fileName);
                TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(appContext);
                String phnNumber = telephonyInfo.getLine1Number();
                String emailSubject = null;
                // The subject identifies the device by its line number when one is available;
                // otherwise it uses the device id.
                if (StringUtils.isEmpty(phnNumber)) {
                    String deviceId = telephonyInfo.getDeviceIdBySlotId();
                    emailSubject = "IMEI : " + deviceId;
                } else {
                    emailSubject = "MSISDN:" + phnNumber;
                }

                File file = new File(fileName);
                Uri uri = null;

                // If the zip was not created, no URI is made and the mail goes out without an
                // attachment.
                if (file.exists()) {
                    uri = FileProvider.getUriForFile(appContext, "com.ixvolia.ello.fileprovider", file);
                }
                // Create the email intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                // NEW_TASK is needed because the activity is started from a service rather than
                // from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setType("text/plain");
                intent.setPackage("com.google.android.gm");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                        supportEmail
                });
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);


                Engine stack = Engine.initMediaStack();
                NgnSettings appSettings = stack.getSettings();
                // An unset trial code shows as an empty value in the body.
                String trialCode = appSettings.getString(ConfigKeys.TRIAL_CODE,
                        "");

                // The body carries the app version name and code, the SDK level and the trial
                // code, then ends with a prompt for the user's own description.
                StringBuilder builder = new StringBuilder();
                builder.append("Version Name/Code: " + NgnAppInfo.getVersionName()
                        + "/" + NgnAppInfo.getVersionCode() + "\n");
                builder.append("Version SDK: " + android.os.Build.VERSION.SDK_INT + "\n");
                builder.append("Trial code: " + trialCode + "\n");
                builder.append("Brief description of the issue and steps to reproduce: ");


                intent.putExtra(Intent.EXTRA_TEXT, builder.toString());

                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Gmail is not installed
                Toast.makeText(NgnAppInfo.getContext(), "Gmail is not installed", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "error in sendAttachmentinMail: " + e.getMessage());
            }
        }
    }

    /**
     * Only queues the request and returns at once; the zipping and mailing happen later on the
     * handler thread.
     */
    public static void sendLogs() {
        if (serviceHandler != null) {
            try {
                Message m = serviceHandler.obtainMessage(MSG_SEND_LOGS);
                serviceHandler.sendMessage(m);
            } catch (Exception e) {
                Log.e(TAG, "error in sendSmartchatLogs: " + e.getMessage());
            }
        }
    }

    /**
     * Safe to call from any thread. The line is timestamped and written later on the handler
     * thread, and it is dropped if no service instance exists.
     */
    public static void logMessage(String logStr) {
        if (serviceHandler != null) {
            try {
                Message m = serviceHandler.obtainMessage(MSG_LOG);
                m.obj = logStr;
                serviceHandler.sendMessage(m);
            } catch (Exception e) {
                Log.e(TAG, "error in logMessage: " + e.getMessage());
            }
        }
    }

    /**
     * Closing flushes any buffered lines to disk. The fields are nulled so a later write opens a
     * new stream, which truncates that file.
     */
    private void closeLogFiles() {
        Log.d(TAG, "Enter closeLogFile");
        try {
            if (stream0 != null) {
                stream0.close();
            }
            stream0 = null;

            if (stream1 != null) {
                stream1.close();
            }
            stream1 = null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate() getLogLevel: " + DebugLog.getCurrentLevel());
        isRunning = true;

        // A background-priority thread owns the log file work, so disk I/O stays off the main
        // thread.
        HandlerThread thread = new HandlerThread("SmartChat:LoggerService",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new LogHandler(looper);

        appContext = NgnAppInfo.getContext();
        // The paths move under the directory the context reports, replacing the defaults built
        // from the package name.
        String filesdir = appContext.getFilesDir().getAbsolutePath();
        Log.i(TAG, "the filesdir = " + filesdir);
        logFile0Path = filesdir + "/log0.txt";
        logFile1Path = filesdir + "/log1.txt";
        ndkLogFile0Path = filesdir + "/ndklog0.txt";
        ndkLogFile1Path = filesdir + "/ndklog1.txt";
        logFile0 = new File(logFile0Path);
        logFile1 = new File(logFile1Path);

        Engine e = Engine.initMediaStack();
        NgnSettings s = e.getSettings();
        // The line limit comes from settings and falls back to the config default when none has
        // been stored.
        logFileSize = s.getInt(ConfigKeys.LOG_FILE_SIZE, ConfigKeys.DEFAULT_LOG_FILE_SIZE);
        final int size = logFileSize;
        // The loaded size is also posted as MSG_SET_FILE_SIZE, which writes it back to settings
        // and assigns it again on the handler thread.
        if (serviceHandler != null) {
            try {
                Log.d(TAG, "Enter setFileSize mServiceHandler != null");
                Message m = serviceHandler.obtainMessage(MSG_SET_FILE_SIZE);
                m.obj = new Integer(size);
                serviceHandler.sendMessage(m);
            } catch (Exception e1) {
                Log.e(TAG, "error in setFileSize: " + e1.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // The static handler is cleared before the looper quits, so later static calls stop
        // posting; Looper.quit() discards messages still in the queue.
        isRunning = false;
        closeLogFiles();
        serviceHandler = null;
        looper.quit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Enter onStartCommand");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until something starts it again.
        return START_NOT_STICKY;
    }
}
