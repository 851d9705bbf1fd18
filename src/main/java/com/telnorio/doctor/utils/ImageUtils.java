/*
 * Turns a picked image reference into a file and shrinks large photos into a JPEG copy.
 * getFileFromMediaUri resolves file and content URIs. compressTakePhone2File reads the size first,
 * then decodes at a power-of-two sample size and writes the result.
 */
package com.telnorio.doctor.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

    // 压缩后长边不超过这个像素
    private static final int MAX_SIZE = 1280;

    /**
     * file: 直接取文件, content: 查 MediaStore 的 DATA 路径, 找不到返回 null
     */
    public static File getFileFromMediaUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // Only the first row and column 0 (the one DATA column requested) are read,
                    // and the cursor is closed on every path.
                    if (cursor.moveToFirst() && cursor.getString(0) != null) {
                        return new File(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 把照片缩小后压缩成 JPEG 写入缓存目录, 返回压缩后的文件; 解码不了或写不了返回 null
     */
    public static File compressTakePhone2File(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only pass that fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles until the long side fits: for 4000x3000 the long side is 4000, then 2000, then
        // 1000 at inSampleSize 4.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // The name keeps the source's full name, so a.jpg becomes compress_a.jpg.jpg, and a later
        // source with the same name overwrites it.
        File file = new File(System.getProperty("java.io.tmpdir"), "compress_" + new File(path).getName() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The bitmap is freed on every path once written; the returned file does not depend on
            // it.
            bitmap.recycle();
        }
    }
}
