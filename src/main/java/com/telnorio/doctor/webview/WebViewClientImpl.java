/*
 * Sends every navigation to the listener, tagged as web or non-web, instead of letting WebView
 * load it, and aborts any load that hits an SSL error; resource loading and request interception
 * keep default behaviour.
 */
package com.telnorio.doctor.webview;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewClientImpl extends WebViewClient {

    private WebViewListener listener;

    public WebViewClientImpl(WebViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        // cancel() stops the load rather than proceeding with an invalid certificate.
        sslErrorHandler.cancel();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        // Any URL starting with "http" counts as web; "tel:123" gives isHttp false with scheme
        // "tel".
        if (!url.startsWith("http") && !url.startsWith("https")) {
            listener.loadUrl(view, false, scheme, url);
        } else {
            listener.loadUrl(view, true, scheme, url);
        }
        // True means WebView never loads the URL itself, so even ordinary links load only if the
        // listener calls view.loadUrl.
        return true;
    }
}
