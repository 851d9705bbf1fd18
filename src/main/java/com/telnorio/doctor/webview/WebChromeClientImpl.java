/*
 * Forwards WebView page events (title, load progress, file chooser requests, permission requests,
 * JavaScript alert and confirm dialogs) to one WebViewListener, which does the actual UI work. The
 * only decision made here is geolocation: a page gets it only if its origin shares the scheme and
 * authority of Api.WEB_URL.
 */
package com.telnorio.doctor.webview;

import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.telnorio.doctor.net.Api;

public class WebChromeClientImpl extends WebChromeClient {

    private WebViewListener listener;

    public WebChromeClientImpl(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        listener.setTitleView(title);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Uri site = Uri.parse(Api.WEB_URL);
        Uri from = Uri.parse(origin);
        callback.invoke(origin, site.getScheme().equals(from.getScheme()) && site.getAuthority().equals(from.getAuthority()), false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        listener.onOpenFile(true, filePathCallback, null);
        // Returning true tells WebView the listener owns the chooser, so the listener must
        // eventually invoke filePathCallback, with null on cancel, or later choosers will not
        // open.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Log.i("result", "onProgressChanged: " + view.getUrl());
        listener.onProgressChanged(view, newProgress);
    }

    /**
     * Not an override; it reports a single-Uri callback with the flag false, the counterpart of
     * onShowFileChooser's Uri array path.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        listener.onOpenFile(false, null, uploadMsg);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        listener.onOpenFile(false, null, uploadMsg);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        listener.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        listener.onPermissionRequestCanceled(request);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        listener.onJsAlert(url, message, result);
        // Returning true suppresses WebView's own dialog, so the listener must call confirm() or
        // cancel() on result to unblock the page script.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        listener.onJsConfirm(url, message, result);
        return true;
    }
}
