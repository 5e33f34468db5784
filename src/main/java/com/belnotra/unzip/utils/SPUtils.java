/*
 * Reads and writes booleans in a private preferences file named after the package;
 * initSharedPreferences must run before the other two, which use the static sp it sets.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类
 */
public class SPUtils {
    private static SharedPreferences sp;

    public static void initSharedPreferences(Context context) {
        sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void setBooleanData(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /**
     * @return 未保存过时为 false
     */
    public static boolean getBooleanData(String key) {
        return sp.getBoolean(key, false);
    }
}
