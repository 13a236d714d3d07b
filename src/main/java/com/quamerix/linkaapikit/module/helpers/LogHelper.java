/*
 * Each e, i and d call writes to the Android log, appends a "tag: msg" line to a shared in-memory
 * log and passes that line to the one registered callback. All three share static state, and
 * appends go through one synchronized method so lines from different threads don't interleave.
 * Only DEBUG lines are filtered, by logLevel.
 */
package com.quamerix.linkaapikit.module.helpers;

import android.util.Log;

/**
 * Logs through android.util.Log and keeps every line in a log that screens show and mail.
 */
public class LogHelper {

    public enum LogLevel { ERROR, INFO, DEBUG }

    public interface LogCallback {
        void newLog(String message);
    }

    /** Debug lines are logged only at DEBUG. */
    public static LogLevel logLevel = LogLevel.INFO;

    /**
     * Grows with every logged line until clearLog empties it.
     */
    private static final StringBuilder szLog = new StringBuilder();
    private static String tempString = "";
    private static LogCallback logCallback;

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        // String concatenation turns a null msg into "null" here too.
        add(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        add(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (logLevel != LogLevel.DEBUG) return;
        Log.d(tag, String.valueOf(msg));
        add(tag, msg);
    }

    private static synchronized void add(String tag, String msg) {
        tempString = tag + ": " + msg;
        szLog.append(tempString).append('\n');
        // Runs on the logging thread while the class lock is held.
        if (logCallback != null) logCallback.newLog(tempString);
    }

    public static synchronized String getSzLog() {
        return szLog.toString();
    }

    /** The line logged last. */
    public static String getTempString() {
        return tempString;
    }

    public static synchronized void clearLog() {
        szLog.setLength(0);
    }

    public static void setLogCallback(LogCallback callback) {
        // Only one callback is kept: a new one replaces the old, and null stops forwarding.
        logCallback = callback;
    }
}
