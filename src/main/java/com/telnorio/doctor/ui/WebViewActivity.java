/*
 * A launcher activity that fills its content area with a web fragment loading WEB_URL with the
 * app's version name appended.
 */
package com.telnorio.doctor.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telnorio.doctor.net.Api;
import com.telnorio.doctor.utils.Utils;

/**
 * 启动页: 显示商城网页
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment, so adding it only on a
        // fresh start avoids two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, WebViewFragment.newInstance(Api.WEB_URL + Utils.getAPPVersion(this)))
                    .commit();
        }
    }
}
