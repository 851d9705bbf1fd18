/*
 * Cycles through a list of files in one frame, with a video view and an image view stacked in the
 * same space. show picks the view by extension, loads the file and arranges the move onward:
 * images through a posted delayed task, videos through the player's completion callback, and both
 * end in next. position is the shared index that next advances modulo the list size. The page
 * listener hears every index shown, including the first one.
 */
package com.com.hhqy.ljp.banner;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.util.List;

/**
 * 轮播图片和视频: 图片停留 DELAY_TIME 毫秒, 视频播放到结束, 然后切换到下一个, 循环播放
 */
public class Banner extends FrameLayout {

    // 图片停留时间
    private static final int DELAY_TIME = 5000;
    /**
     * Added after videoView, so it is child 1 and is drawn above the video; it is hidden whenever
     * a video plays.
     */
    private final ImageView imageView;
    private final VideoView videoView;
    private List<File> files;
    private int position;
    private onPageChangeListener listener;

    /**
     * Posted only for images, and removed on detach so a detached banner stops advancing.
     */
    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                next();
            }
        });
        // Added first, so it is child 0 of the frame.
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(onPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 设置要播放的文件并从第一个开始
     */
    public void setFiles(List<File> files) {
        this.files = files;
        // With an empty list nothing is shown, no timer is posted and the listener is never
        // called.
        if (!files.isEmpty()) {
            show(0);
        }
    }

    private void next() {
        // Wraps to the start: with three files, position 2 gives (2 + 1) % 3 = 0.
        show((position + 1) % files.size());
    }

    private void show(int position) {
        this.position = position;
        File file = files.get(position);
        // Only a case-insensitive .mp4 ending counts as video; every other name is decoded as a
        // bitmap.
        boolean isVideo = file.getName().toLowerCase().endsWith(".mp4");
        imageView.setVisibility(isVideo ? GONE : VISIBLE);
        videoView.setVisibility(isVideo ? VISIBLE : GONE);
        if (isVideo) {
            videoView.setVideoPath(file.getPath());
            videoView.start();
        } else {
            // Releases the player before an image takes over.
            videoView.stopPlayback();
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
            postDelayed(nextTask, DELAY_TIME);
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextTask);
        super.onDetachedFromWindow();
    }
}
