/*
 * Callback contract for the screen hosting the WebView; WebViewClientImpl, WebChromeClientImpl and
 * the download listener all forward into one implementation of it.
 */
package com.telnorio.doctor.webview;

import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public interface WebViewListener {

    interface InterceptListener {

        void interceptUrl(String url);

    }

    interface ProgressListener {

        void onProgressChanged(WebView view, int newProgress);

    }

    interface TitleListener {

        void onLoadTitle(String title);

    }

    void setTitleView(String title);

    void onProgressChanged(WebView view, int newProgress);

    void onDownload(String url);

    /**
     * isHttp is true when url starts with "http"; scheme is null if the URL has none.
     */
    void loadUrl(WebView view, boolean isHttp, String scheme, String url);

    /**
     * Exactly one callback is non-null: the Uri array one when the flag is true, the single-Uri
     * one when false.
     */
    void onOpenFile(boolean isFileUploadForAndroid5, ValueCallback<Uri[]> filePathCallback, ValueCallback<Uri> uploadMsg);

    void onPermissionRequest(PermissionRequest request);

    void onPermissionRequestCanceled(PermissionRequest request);

    void onJsAlert(String url, String message, JsResult result);

    void onJsConfirm(String url, String message, JsResult result);

}
