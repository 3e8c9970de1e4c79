package logging;

import android.util.Log;

import java.util.List;

/**
 * The app's crash and event log. Breadcrumbs, errors and recorded exceptions go to the device log
 * under one tag, with the signed-in driver's mid and car number once setUser has been called.
 */
public abstract class Logger2 {
    private static final String TAG = "Logger2";
    private static volatile String user = "";

    public static void setUser(String mid, String carNo) {
        user = mid + "/" + carNo;
    }

    public static void log(String message) {
        Log.i(TAG, user + " " + message);
    }

    public static void log(Throwable e) {
        logException(e);
    }

    public static void logMessage(String message) {
        log(message);
    }

    public static void info(String message) {
        log(message);
    }

    public static void error(String message) {
        Log.e(TAG, user + " " + message);
    }

    public static void error(Throwable e) {
        logException(e);
    }

    public static void logError(String message) {
        error(message);
    }

    public static void logError(Throwable e) {
        logException(e);
    }

    /** Logs each extra line (request url, status code...) before the exception. */
    public static void logError(Throwable e, List<String> extra) {
        for (String line : extra) {
            log(line);
        }
        logException(e);
    }

    public static void logException(Throwable e) {
        Log.e(TAG, user, e);
    }

    public static void recordException(Throwable e) {
        logException(e);
    }

    public static void exception(Throwable e) {
        logException(e);
    }

    public static void report(Throwable e) {
        logException(e);
    }

    public static void logJsonError(String url, String body, Throwable e) {
        log(url);
        log(body);
        logException(e);
    }

    public static void logRequestError(String url, Throwable e) {
        log(url);
        logException(e);
    }
}
