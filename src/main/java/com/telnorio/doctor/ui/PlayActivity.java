/*
 * A full-screen screensaver that shows the saved marquee text and hands the saved screensaver
 * files to the banner in their stored order.
 */
package com.telnorio.doctor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.com.hhqy.ljp.banner.Banner;
import com.com.hhqy.ljp.banner.onPageChangeListener;
import com.telnorio.doctor.R;
import com.telnorio.doctor.utils.SaveUtils;
import com.telnorio.doctor.utils.SharedUtil;

/**
 * 屏保: 循环播放下载的图片和视频, 底部滚动显示来访记录, 触摸退出
 */
public class PlayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);

        TextView marquee = findViewById(R.id.marquee);
        marquee.setText(SharedUtil.getString(this, "marquee", ""));
        // Selection is what lets a TextView with marquee ellipsizing scroll its text.
        marquee.setSelected(true);

        Banner banner = findViewById(R.id.banner);
        banner.setOnPageChangeListener(new onPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // ScreenSaverTest reads these "result" log lines and strips this exact prefix, so
                // changing the message breaks it.
                Log.i("result", "屏保切换: " + position);
            }
        });
        banner.setFiles(SaveUtils.getFiles(this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        // Returning true for every event consumes all touches; only ACTION_DOWN ends the screen.
        return true;
    }
}
