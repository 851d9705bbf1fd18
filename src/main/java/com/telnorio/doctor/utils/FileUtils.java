/*
 * Names a new video file in the public Movies folder, or returns null when that folder cannot be
 * created.
 */
package com.telnorio.doctor.utils;

import android.os.Environment;

import java.io.File;

public class FileUtils {

    /**
     * 录像文件: 公共 Movies 目录下新的 VID_时间戳.mp4
     */
    public static File getOutputMediaFile() {
        return Utils.createFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VID_", ".mp4");
    }
}
