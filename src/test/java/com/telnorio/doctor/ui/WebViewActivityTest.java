package com.telnorio.doctor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import com.telnorio.doctor.R;
import com.telnorio.doctor.net.Api;
import com.telnorio.doctor.utils.SharedUtil;
import com.telnorio.doctor.webview.WebChromeClientImpl;
import com.telnorio.doctor.webview.WebViewClientImpl;
import com.telnorio.doctor.webview.WebViewDownloadImpl;
import com.telnorio.doctor.webview.WebViewListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store site in the launcher: the app's own clients, listener and bridge on Robolectric's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final java.nio.file.Path SDCARD = sdcard();

    private static java.nio.file.Path sdcard() {
        try {
            return java.nio.file.Files.createTempDirectory("sdcard");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private Application app;
    private WebViewActivity activity;
    private WebViewFragment fragment;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private final List<Object> uploaded = new ArrayList<>();

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // the device's shared storage: one folder, as FileProvider keeps the first root it sees
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD);
        Thread.setDefaultUncaughtExceptionHandler(null); // Bugly's handler exits the JVM
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = (WebView) activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
    }

    private WebChromeClient chrome() {
        return shadowWebView.getWebChromeClient();
    }

    /** answers the app's last permission request as the system would */
    private void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensStoreSiteWithAppClientsAndBridge() {
        assertEquals(Api.WEB_URL + "1.0.0", shadowWebView.getLastLoadedUrl());
        assertTrue(shadowWebView.getWebViewClient() instanceof WebViewClientImpl);
        assertTrue(chrome() instanceof WebChromeClientImpl);
        assertTrue(shadowWebView.getDownloadListener() instanceof WebViewDownloadImpl);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("demo") != null);
    }

    @Test
    public void linksLoadInWebViewOrOpenByIntentAndReachInterceptListener() {
        final List<String> heard = new ArrayList<>();
        fragment.setInterceptListener(new WebViewListener.InterceptListener() {
            @Override
            public void interceptUrl(String url) {
                heard.add(url);
            }
        });
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://h5.medstore.example/goods");
        assertEquals("https://h5.medstore.example/goods", shadowWebView.getLastLoadedUrl());

        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
        assertEquals("https://h5.medstore.example/goods", shadowWebView.getLastLoadedUrl());

        assertEquals(2, heard.size());
        assertEquals("tel:10086", heard.get(1));
    }

    @Test
    public void storeLoginSavesCookiesAndOnGrantDownloadsScreensaver() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        Api.BANNER_URL = server.url("/list?storeId=").toString();
        String url = "https://h5.medstore.example/index.html?from=login";
        CookieManager.getInstance().setCookie(url, "storeInfo=%7B%22storeId%22%3A12%7D");
        CookieManager.getInstance().setCookie(url, "storeToken=tok%3D%3D");

        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url);

        assertEquals(url + "&plat=2&appversion=1.0.0", shadowWebView.getLastLoadedUrl());
        assertTrue(SharedUtil.getString(app, "cookies", "").contains("storeInfo="));
        assertEquals(12, SharedUtil.getInt(app, "storeId", 0));
        assertEquals("tok==", SharedUtil.getString(app, "storeToken", ""));
        assertEquals(java.util.Arrays.asList(STORAGE),
                java.util.Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(STORAGE);
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        RecordedRequest request = server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("/list?storeId=12&plat=2&appversion=1.0.0", request.getPath());
        assertEquals("Bearer tok==", request.getHeader("Authorization"));
        server.shutdown();
    }

    @Test
    public void storeLoginWithoutStoreCookiesMarksLoggedOutAndRefusalToasts() {
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://h5.medstore.example/index.html?a=1");
        assertEquals(false, app.getSharedPreferences("doctor", 0).getBoolean("isLogin", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        String url = "https://h5.medstore.example/index.html?a=2";
        CookieManager.getInstance().setCookie(url, "storeInfo=%7B%22storeId%22%3A3%7D");
        CookieManager.getInstance().setCookie(url, "storeToken=t");
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, url);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("您拒绝了存储权限", ShadowToast.getTextOfLatestToast());
    }

    /** the page's camera/microphone request, recording the app's answer */
    private static class PageRequest extends PermissionRequest {
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://h5.medstore.example");
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "grant";
        }

        @Override
        public void deny() {
            answer = "deny";
        }
    }

    @Test
    public void webRtcRequestIsGrantedOrDenied() {
        PageRequest refused = new PageRequest();
        chrome().onPermissionRequest(refused);
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("deny", refused.answer);
        assertEquals("您拒绝了认证所需的权限", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1], Manifest.permission.RECORD_AUDIO);
        PageRequest granted = new PageRequest();
        chrome().onPermissionRequest(granted);
        assertEquals("grant", granted.answer);
    }

    @Test
    public void pageDialogsConfirmOrCancel() {
        final List<Boolean> confirmed = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> confirmed.add(result.getResult());
        chrome().onJsAlert(webView, "u", "hello", new JsResult(receiver));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(receiver);
        chrome().onJsConfirm(webView, "u", "sure?", confirm);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(true), confirmed);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void downloadOpensByIntentAndTitleAndProgressReachListeners() {
        shadowWebView.getDownloadListener().onDownloadStart("https://h5.medstore.example/a.pdf", "ua", "", "application/pdf", 1);
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://h5.medstore.example/a.pdf", intent.getDataString());

        final List<Object> heard = new ArrayList<>();
        fragment.setTitleListener(new WebViewListener.TitleListener() {
            @Override
            public void onLoadTitle(String title) {
                heard.add(title);
            }
        });
        fragment.setProgressListener(new WebViewListener.ProgressListener() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                heard.add(newProgress);
            }
        });
        chrome().onReceivedTitle(webView, "药店");
        chrome().onProgressChanged(webView, 60);
        assertEquals(java.util.Arrays.<Object>asList("药店", 60), heard);
    }

    @Test
    public void macAddressBridgeAnswers() throws Exception {
        Object demo = shadowWebView.getJavascriptInterface("demo");
        java.lang.reflect.Method getMac = demo.getClass().getMethod("getMacAddress");
        getMac.setAccessible(true);
        assertTrue(((String) getMac.invoke(demo)).matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    }

    // ---- upload from the page (job 8) ----

    private final ValueCallback<Uri[]> pageCallback = new ValueCallback<Uri[]>() {
        @Override
        public void onReceiveValue(Uri[] value) {
            uploaded.add(value == null ? null : value[0]);
        }
    };

    /** the page's file input; returns the chooser the app shows */
    private android.support.v7.app.AlertDialog requestFile() {
        chrome().onShowFileChooser(webView, pageCallback, null);
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static File writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** the device's gallery: one image */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void albumHandsBackCompressedJpeg() throws Exception {
        android.support.v7.app.AlertDialog chooser = requestFile();
        assertTrue(chooser.isShowing());
        ListView items = chooser.getListView();
        assertEquals("相机", items.getAdapter().getItem(0));
        assertEquals("相册", items.getAdapter().getItem(1));

        Gallery.path = writeJpeg(new File(app.getCacheDir(), "picked.jpg")).getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        items.performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Uri result = (Uri) uploaded.get(0);
        assertEquals("file", result.getScheme());
        assertTrue(android.graphics.BitmapFactory.decodeFile(result.getPath()) != null);
    }

    @Test
    public void cameraTakesPhotoThroughFileProvider() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);

        requestFile().getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.telnorio.doctor.fileProvider/"));

        writeJpeg(new File(new File(Environment.getExternalStorageDirectory(), "DCIM/camera"), output.getLastPathSegment()));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        Uri photo = (Uri) uploaded.get(0);
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().endsWith(".jpg"));
    }

    @Test
    public void refusedCameraOrCancelledChooserHandsBackNull() {
        requestFile().getListView().performItemClick(null, 0, 0);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals("您拒绝了打开相机权限", ShadowToast.getTextOfLatestToast());

        requestFile().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList(null, null), uploaded);
    }

    @Test
    public void afterOpenCameraLinkPageGetsRecordedVideo() {
        shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.doctoryan.cn/openCamera?id=1");
        chrome().onShowFileChooser(webView, pageCallback, null);
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        assertTrue(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains("VID_"));

        Uri video = Uri.parse("content://camera.app/video/1");
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(video, uploaded.get(0));
    }
}
