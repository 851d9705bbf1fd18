/*
 * Starts the screensaver activity from a stored context, so init must run before goPlayActivity is
 * called.
 */
package com.telnorio.doctor;

import android.content.Context;
import android.content.Intent;

import com.telnorio.doctor.ui.PlayActivity;

/**
 * 屏保播放管理
 */
public class VideoPlayManeger {

    private static Context context;

    public static void init(Context context) {
        // Storing the application context means the static field never holds on to an Activity.
        VideoPlayManeger.context = context.getApplicationContext();
    }

    /**
     * 打开屏保播放页; JS 在非主线程调用, 从 Application 启动需要新的任务栈
     */
    public static void goPlayActivity() {
        Intent intent = new Intent(context, PlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
