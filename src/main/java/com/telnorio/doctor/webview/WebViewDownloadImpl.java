/*
 * Passes each WebView download start to a listener as its URL alone; the agent, disposition, type
 * and length are dropped.
 */
package com.telnorio.doctor.webview;

import android.webkit.DownloadListener;

public class WebViewDownloadImpl implements DownloadListener {

    private WebViewListener listener;

    public WebViewDownloadImpl(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        listener.onDownload(url);
    }
}
