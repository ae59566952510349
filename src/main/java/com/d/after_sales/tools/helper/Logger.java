/*
 * Formats messages and sends them to Android's Log under one tag, each prefixed with "--". Each
 * level has a pair: the single-letter method (d, e, i, v, w) passes isPrintable false and drops
 * the message, and the doubled one (dd, ee, ii, vv, ww) prints it. log formats with String.format
 * in Locale.ENGLISH, picks the Log call from the level string, and turns any error into four error
 * lines instead of throwing.
 */
package com.d.after_sales.tools.helper;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 日志工具类。
 */
public class Logger {

    public static final String TAG = "ASTLog";

    private static final String MESSAGE_PREFIX = "--";

    private static final String ERROR = "ERROR";
    /**
     * The value's spelling does not matter for output, since log's switch compares against these
     * constants.
     */
    private static final String WARNING = "WARING";
    private static final String INFO = "INFO";
    private static final String DEBUG = "DEBUG";
    private static final String VERBOSE = "VERBOSE";

    private static final String addPrefix(String msg) {
        return MESSAGE_PREFIX + msg;
    }

    /**
     * 日志打印
     *
     * @param level      级别
     * @param tag        tag，为空时使用默认TAG
     * @param isPrintable  为false时不打印
     * @param format     消息格式
     * @param args       消息参数
     */
    protected static final void log(String level, String tag, boolean isPrintable, String format, Object... args) {
        // Returns before formatting, so calls through d, e, i, v and w cost only building the
        // argument array.
        if (!isPrintable) {
            return ;
        }
        try {
            String msg = "";
            // Null or empty format logs just "--"; any other format goes through String.format, so
            // a literal '%' must be written as "%%".
            if (!TextUtils.isEmpty(format)) {
                msg = String.format(Locale.ENGLISH, format, args);
            }
            if (TextUtils.isEmpty(tag)) {
                tag = TAG;
            }
            msg = addPrefix(msg);
            // A level matching no case logs nothing; a null level throws NullPointerException,
            // caught below.
            switch (level) {
                case ERROR   : Log.e(tag, msg);    break;
                case WARNING : Log.w(tag, msg);    break;
                case DEBUG   : Log.d(tag, msg);    break;
                case INFO    : Log.i(tag, msg);    break;
                case VERBOSE : Log.v(tag, msg);    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "====================↓ X2 Log fucking error ↓====================");
            Log.e(TAG, "Error format: " + format);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "====================↑ X2 Log fucking error ↑====================");
        }
    }

    /**
     * DEBUG级别日志，不打印。
     */
    public static final void d(String format, Object... args) {
        log(DEBUG, TAG, false, format, args);
    }

    /**
     * DEBUG级别日志，打印。
     */
    public static final void dd(String format, Object... args) {
        log(DEBUG, TAG, true, format, args);
    }

    /**
     * ERROR级别日志，不打印。
     */
    public static final void e(String format, Object... args) {
        log(ERROR, TAG, false, format, args);
    }

    /**
     * ERROR级别日志，打印。
     */
    public static final void ee(String format, Object... args) {
        log(ERROR, TAG, true, format, args);
    }

    /**
     * INFO级别日志，不打印。
     */
    public static final void i(String format, Object... args) {
        log(INFO, TAG, false, format, args);
    }

    /**
     * INFO级别日志，打印。
     */
    public static final void ii(String format, Object... args) {
        log(INFO, TAG, true, format, args);
    }

    public static final void v(String format, Object... args) {
        log(VERBOSE, TAG, false, format, args);
    }

    public static final void vv(String format, Object... args) {
        log(VERBOSE, TAG, true, format, args);
    }

    /**
     * WARING级别日志，不打印。
     */
    public static final void w(String format, Object... args) {
        log(WARNING, TAG, false, format, args);
    }

    /**
     * WARING级别日志，打印。
     */
    public static final void ww(String format, Object... args) {
        log(WARNING, TAG, true, format, args);
    }

    /**
     * Logs a hex dump through dd, so it always prints: {0x0A, 0xFF} gives "tag: 0A FF " with a
     * trailing space; null or empty arrays log nothing.
     */
    public static void print(String tag, byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder(data.length * 3);
            for (int i = 0; i < data.length; i++)
                sb.append(String.format(Locale.ENGLISH, "%02X ", data[i] & 0xFF));
            Logger.dd("%s: %s", tag, sb.toString());
        }
    }
}
