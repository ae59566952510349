/*
 * Recognises error codes from the JNI library, which arrive with a "GetReport_" or "DoRequest_"
 * prefix, and maps the known ones to string resources.
 */
package com.d.after_sales.tools.model;

import com.d.after_sales.tools.R;

/**
 * 安全启动动态库（JNI）的错误码
 */
public class ErrorCode {

    private static final String[] JNI_PREFIXES = {"GetReport_", "DoRequest_"};

    /**
     * 工作日志的错误码是否为指定的动态库错误，如"DoRequest_Error_36"是"Error_36"
     */
    public static boolean isJNIError(String result, String jniError) {
        if (result == null) {
            return false;
        }
        for (String prefix : JNI_PREFIXES) {
            // Only an exact match counts, so "DoRequest_Error_361" is not taken as "Error_36".
            if (result.equals(prefix + jniError)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 动态库错误的提示文字，无对应文字时返回-1
     */
    public static int getJNIErrorTextResId(String errorCode) {
        for (String prefix : JNI_PREFIXES) {
            if (errorCode != null && errorCode.startsWith(prefix + "Error_")) {
                // Stripping only the prefix keeps the "Error_" part: for example,
                // "GetReport_Error_2" gives "Error_2" and the report text. Numbers not listed fall
                // through to -1.
                switch (errorCode.substring(prefix.length())) {
                    case "Error_1": return R.string.error_jni_connect;
                    case "Error_2": return R.string.error_jni_report;
                    case "Error_36": return R.string.error_jni_key;
                    case "Error_37": return R.string.error_jni_write;
                }
            }
        }
        return -1;
    }
}
