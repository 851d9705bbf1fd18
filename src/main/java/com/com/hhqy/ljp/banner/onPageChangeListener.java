/*
 * Callback interface that reports the position of the newly selected image.
 */
package com.com.hhqy.ljp.banner;

/**
 * 监听image的切换
 */
public interface onPageChangeListener {
    void onPageSelected(int position);
}
