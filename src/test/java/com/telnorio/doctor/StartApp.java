/*
 * A manual start-up run rather than a check: it asserts nothing and only prints the loaded
 * address.
 */
package com.telnorio.doctor;

import android.webkit.WebView;

import com.telnorio.doctor.net.Api;
import com.telnorio.doctor.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric is the host. The real App starts, then the launcher WebViewActivity;
 * prints the URL its WebView loaded. -Dsite=... replaces Api.WEB_URL (the site address).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Without -Dsite the property falls back to the current value, leaving WEB_URL unchanged.
        Api.WEB_URL = System.getProperty("site", Api.WEB_URL);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Runs whatever is still queued on the main looper before the URL is read.
        ShadowLooper.idleMainLooper();
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        // Prints null when the WebView never loaded anything.
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
