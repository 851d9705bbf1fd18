/*
 * Builds and applies a WebView configuration. SetUp collects the listener, cache mode, location
 * database path and initial URL; build wraps the one listener into a navigation client, a chrome
 * client and a download listener. setupWebView attaches those, applies fixed settings and only
 * then loads initUrl, so the first page's events already reach the listener.
 */
package com.telnorio.doctor.webview;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewSetup {

    public static SetUp builder() {
        return new SetUp();
    }

    /**
     * Setters are optional; any not called leave null, or 0 for cacheMode, which is passed through
     * unchanged.
     */
    public static class SetUp {
        private WebViewListener webViewListener;
        private String locationDbPath;
        private int cacheMode;
        private String initUrl;

        private SetUp() {
        }

        public SetUp setWebViewClient(WebViewListener webViewListener) {
            this.webViewListener = webViewListener;
            return this;
        }

        public SetUp setLocationDbPath(String locationDbPath) {
            this.locationDbPath = locationDbPath;
            return this;
        }

        public SetUp setCacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
            return this;
        }

        public SetUp setInitUrl(String initUrl) {
            this.initUrl = initUrl;
            return this;
        }

        public WebViewSetup build() {
            return new WebViewSetup(this);
        }

    }

    private WebViewClientImpl webViewClient;
    private WebChromeClientImpl webChromeClient;
    private WebViewDownloadImpl webViewDownload;
    private String locationDbPath;
    private int cacheMode;
    private String initUrl;

    private WebViewSetup(SetUp setUp) {
        // All three adapters share the same listener instance, so a null listener fails only when
        // a callback fires.
        this.webViewClient = new WebViewClientImpl(setUp.webViewListener);
        this.webChromeClient = new WebChromeClientImpl(setUp.webViewListener);
        this.webViewDownload = new WebViewDownloadImpl(setUp.webViewListener);
        this.locationDbPath = setUp.locationDbPath;
        this.cacheMode = setUp.cacheMode;
        this.initUrl = setUp.initUrl;
    }

    public void setupWebView(WebView webView) {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(webViewDownload);
        settingWebView(webView);
        // Loading last ensures clients and settings are in place before the first request.
        webView.loadUrl(initUrl);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void settingWebView(WebView webView) {
        WebSettings setting = webView.getSettings();
        setting.setGeolocationEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setJavaScriptEnabled(true);
        setting.setBlockNetworkImage(false);
        // Passed straight to WebView; an unset builder value gives 0.
        setting.setCacheMode(cacheMode);
        setting.setNeedInitialFocus(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setDisplayZoomControls(false);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        setting.setTextZoom(100);
        // Wide viewport plus overview mode makes a page without a narrower viewport tag start
        // zoomed out to fit the screen width.
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);
        setting.setDefaultTextEncodingName("UTF-8");
        setting.setAllowContentAccess(true); // 是否可访问Content Provider的资源
        setting.setAllowFileAccess(true);    // 是否可访问本地文件
        // Pages loaded from file URLs may not read other files or any other origin, even though
        // file access itself is allowed.
        setting.setAllowFileAccessFromFileURLs(false);
        setting.setAllowUniversalAccessFromFileURLs(false);
        webView.requestFocusFromTouch();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is on only when the app is built with FLAG_DEBUGGABLE set, so
            // release builds keep it off.
            WebView.setWebContentsDebuggingEnabled(0 != (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HTTPS pages never load HTTP subresources, matching the client's refusal of SSL
            // errors.
            setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

}
