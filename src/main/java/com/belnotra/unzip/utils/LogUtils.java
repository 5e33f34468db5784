/*
 * Passes error messages straight to Android's Log.e under the caller's tag.
 */
package com.belnotra.unzip.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtils {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
