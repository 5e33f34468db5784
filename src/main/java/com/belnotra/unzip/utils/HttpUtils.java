/*
 * Fetches a switch value over HTTP on a fresh background thread and gives the UTF-8 response body
 * to a listener. The address is the system property splash.url, or a localhost default, with the
 * URL-encoded package name as the package query parameter. Only a 200 answer reaches the listener;
 * any other code or exception is only logged, so on failure the caller gets no callback at all.
 */
package com.belnotra.unzip.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 网络请求工具类
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";

    public interface onResponseListener {
        void onSuccess(String result);
    }

    /**
     * 在子线程中请求启动标志开关，成功时回调结果；失败只记录日志
     * 服务器地址取系统属性 splash.url
     *
     * @param packageName 包名
     */
    public static void showSplash(final String packageName, final onResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    String url = System.getProperty("splash.url", "http://localhost:8080/splash")
                            + "?package=" + URLEncoder.encode(packageName, "UTF-8");
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // With both timeouts at 5000 ms, an unreachable or silent server ends in the
                    // logged-exception path instead of blocking on connect or read indefinitely.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    int code = conn.getResponseCode();
                    if (code != 200) {
                        LogUtils.e(TAG, "showSplash:" + code);
                        return;
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] b = new byte[1024];
                    int len;
                    while ((len = in.read(b)) != -1) {
                        out.write(b, 0, len);
                    }
                    in.close();
                    // The listener runs on this worker thread, not on the main thread.
                    listener.onSuccess(out.toString("UTF-8"));
                } catch (Exception e) {
                    LogUtils.e(TAG, "showSplash:" + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
