/*
 * Keeps screensaver files in the app's external files folder pingbao. saveImageOrMp4 fetches each
 * URL in list order and writes it under a name led by its three-digit list index. getFiles sorts
 * the folder by name, which gives back that order, and deleteDirectory removes the files.
 */
package com.telnorio.doctor.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 屏保文件: 下载保存到外部存储的屏保文件夹, 文件名以序号开头以保持播放顺序
 */
public class SaveUtils {

    private static File getDirectory(Context context) {
        return context.getExternalFilesDir("pingbao");
    }

    /**
     * 删除屏保文件夹里的文件
     */
    public static void deleteDirectory(Context context) {
        for (File file : getFiles(context)) {
            file.delete();
        }
    }

    /**
     * 按顺序下载; 在调用线程上执行, 调用者已在子线程
     */
    public static void saveImageOrMp4(Context context, List<String> urls) throws IOException {
        OkHttpClient client = new OkHttpClient();
        File directory = getDirectory(context);
        // Writing never removes older files; only deleteDirectory does.
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            // An IOException from a call stops the loop and reaches the caller; files already
            // written stay.
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // A failed or bodiless response is skipped but keeps its index, so names can have
                // gaps like 000, 002 and still sort in order.
                if (!response.isSuccessful() || response.body() == null) {
                    continue;
                }
                // Index 1 with a URL ending in b.mp4 gives 001_b.mp4; the padding keeps name order
                // equal to list order for indices 0 to 999.
                String name = String.format(Locale.US, "%03d_%s", i, Uri.parse(url).getLastPathSegment());
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(new File(directory, name))) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) != -1) {
                        out.write(buffer, 0, length);
                    }
                }
            }
        }
    }

    /**
     * 已保存的屏保文件, 按下载顺序
     */
    public static List<File> getFiles(Context context) {
        File[] files = getDirectory(context).listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
