/*
 * Small helpers for the app's version name, external storage state, timestamped file creation and
 * the FileProvider authority.
 */
package com.telnorio.doctor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * 应用版本号 versionName
     */
    public static String getAPPVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields empty text rather than an exception.
            return "";
        }
    }

    /**
     * SD卡是否挂载
     */
    public static boolean existSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 在 folder 中新建 前缀 + 时间戳 + 后缀 的文件, 文件夹建不了返回 null
     */
    public static File createFile(File folder, String prefix, String suffix) {
        // Creates missing parent folders, and returns null only when they cannot be made.
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // Second resolution: two calls in the same second give the same name, for example VID_
        // plus yyyyMMdd_HHmmss plus .mp4.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        return new File(folder, prefix + time + suffix);
    }

    /**
     * FileProvider 的 authority, 与清单中的 provider 一致
     */
    public static String getFileProviderName(Context context) {
        // The camera test expects capture URIs under this authority.
        return context.getPackageName() + ".fileProvider";
    }
}
