/*
 * Two stateless helpers: checkFreeSpace compares the free space of external storage with a size in
 * megabytes, and installApp hands an existing package file to the system installer through a view
 * intent carrying the package MIME type.
 */
package com.belnotra.unzip.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 文件工具类
 */
public class FileUtils {

    /**
     * 检查SD卡可用空间
     *
     * @param mb 需要的空间，单位MB
     * @return true-空间足够 false-空间不足
     */
    public static boolean checkFreeSpace(int mb) {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Available bytes are floored to whole megabytes before comparing, so 2047.9 MB free fails
        // a check for 2048.
        return statFs.getAvailableBytes() / (1024 * 1024) >= mb;
    }

    /**
     * 调起系统安装器安装apk
     *
     * @param apkPath 安装包路径
     * @throws FileNotFoundException 安装包不存在
     */
    public static void installApp(Context context, String apkPath) throws FileNotFoundException {
        File file = new File(apkPath);
        if (!file.exists()) {
            throw new FileNotFoundException(apkPath);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
