/*
 * Exercises the launcher's WebView setup on Robolectric by calling the clients, download listener
 * and demo bridge the app installed. It then checks loads, started intents, permission requests,
 * saved preferences, toasts, dialogs and what the page's file callback receives. launch points
 * external storage at a temporary folder and collects the activity, fragment and clients, and
 * answerPermissions plays the system's side of a request. requestFile, jpeg and grantCamera
 * prepare the upload cases.
 */
package com.telnorio.doctor.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.telnorio.doctor.R;
import com.telnorio.doctor.net.Api;
import com.telnorio.doctor.utils.SharedUtil;
import com.telnorio.doctor.webview.WebChromeClientImpl;
import com.telnorio.doctor.webview.WebViewDownloadImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store site in the launcher, driven through the app's own clients and bridge on Robolectric's WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.DebuggingWebView.class)
public class WebViewActivityTest {

    /** Robolectric's WebView, keeping whether remote debugging was turned on */
    @Implements(WebView.class)
    public static class DebuggingWebView extends ShadowWebView {
        /**
         * Static, so it keeps its value across tests; it stays false unless the app calls the
         * method with true.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * The pair requested by the login and camera flows, reused to grant that same pair.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static Path sdcard; // FileProvider keeps the first storage root it sees

    private Application app;
    private WebViewActivity activity;
    private WebViewFragment fragment;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private WebChromeClient chrome;
    private final List<Uri> uploaded = new ArrayList<>();
    /**
     * Stands in for the page's file input: it records the first returned URI, or null when the app
     * hands back nothing.
     */
    private final ValueCallback<Uri[]> page = value -> uploaded.add(value == null ? null : value[0]);

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(null); // Bugly's handler exits the JVM
        // Made once per run; later tests reuse the same folder rather than a fresh one.
        sdcard = sdcard != null ? sdcard : Files.createTempDirectory("sdcard");
        // The mounted state and both external roots point at the temp folder, so photos and videos
        // land where the test can write and read them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // The launcher puts its fragment in the content area, so it is found by that id.
        fragment = (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        webView = (WebView) activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
        // Both clients are read back from the shadow, so the tests call exactly what the app
        // installed.
        client = shadowWebView.getWebViewClient();
        chrome = shadowWebView.getWebChromeClient();
    }

    /** the system's answer to the app's last permission request */
    private void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer: two storage permissions with
        // PERMISSION_DENIED give {denied, denied}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void opensStoreSiteWithAppClientsAndBridge() throws Exception {
        // The version name 1.0.0 is appended directly to WEB_URL.
        assertEquals(Api.WEB_URL + "1.0.0", shadowWebView.getLastLoadedUrl());
        assertTrue(chrome instanceof WebChromeClientImpl);
        assertTrue(shadowWebView.getDownloadListener() instanceof WebViewDownloadImpl);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertEquals(false, DebuggingWebView.debugging); // not a debuggable build
        List<Boolean> located = new ArrayList<>();
        // The store origin is allowed location and any other origin is refused, giving true then
        // false.
        chrome.onGeolocationPermissionsShowPrompt("https://h5.medstore.example/", (origin, allow, retain) -> located.add(allow));
        chrome.onGeolocationPermissionsShowPrompt("https://other.example/", (origin, allow, retain) -> located.add(allow));
        assertEquals(Arrays.asList(true, false), located);
        Object demo = shadowWebView.getJavascriptInterface("demo");
        Method getMacAddress = demo.getClass().getMethod("getMacAddress");
        getMacAddress.setAccessible(true);
        // The empty first alternative accepts "" when no address is found; otherwise the result
        // must be six lowercase hex pairs joined by colons, as MacUtil formats them.
        assertTrue(((String) getMacAddress.invoke(demo)).matches("|([0-9a-f]{2}:){5}[0-9a-f]{2}"));
    }

    @Test
    public void linksLoadInWebViewOrOpenByIntentAndReachInterceptListener() {
        List<String> heard = new ArrayList<>();
        // The listener hears every URL, whether it is loaded in place or handed off.
        fragment.setInterceptListener(heard::add);
        client.shouldOverrideUrlLoading(webView, "https://h5.medstore.example/goods");
        // Not a web address, so it goes out as an ACTION_VIEW intent instead of loading.
        client.shouldOverrideUrlLoading(webView, "tel:10086");
        assertEquals("https://h5.medstore.example/goods", shadowWebView.getLastLoadedUrl());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertEquals(Arrays.asList("https://h5.medstore.example/goods", "tel:10086"), heard);
    }

    @Test
    public void storeLoginSavesCookiesAndOnGrantDownloadsScreensaver() throws Exception {
        MockWebServer server = new MockWebServer();
        // Points the list download at this local server, so granting storage leads to a real
        // request.
        Api.BANNER_URL = server.url("/list?storeId=").toString();
        String url = "https://h5.medstore.example/index.html?from=login";
        CookieManager.getInstance().setCookie(url, "storeInfo=%7B%22storeId%22%3A12%7D");
        CookieManager.getInstance().setCookie(url, "storeToken=tok%3D%3D");

        // The store index page triggers the login handling, which reads the cookies CookieManager
        // holds for that URL.
        client.shouldOverrideUrlLoading(webView, url);
        // The URL already has a query, so plat and appversion are appended with &.
        assertEquals(url + "&plat=2&appversion=1.0.0", shadowWebView.getLastLoadedUrl());
        assertTrue(SharedUtil.getString(app, "cookies", "").contains("storeToken=tok%3D%3D"));
        assertEquals(12, SharedUtil.getInt(app, "storeId", 0));
        // Percent escapes in the cookie are undone: %3D is hex 3D, the = sign, so tok%3D%3D is
        // saved as tok==.
        assertEquals("tok==", SharedUtil.getString(app, "storeToken", ""));
        // The storage pair is requested before any download starts.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        answerPermissions(PERMISSION_GRANTED);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/list?storeId=12&plat=2&appversion=1.0.0", request.getPath());
        // The saved token reaches the list request as a Bearer header.
        assertEquals("Bearer tok==", request.getHeader("Authorization"));
        server.shutdown();
    }

    @Test
    public void storeLoginWithoutStoreCookiesMarksLoggedOutAndRefusalToasts() {
        // An index page with no store cookies stores isLogin false and asks for no permission.
        client.shouldOverrideUrlLoading(webView, "https://h5.medstore.example/index.html?a=1");
        assertEquals(false, app.getSharedPreferences("doctor", 0).getBoolean("isLogin", true));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        String url = "https://h5.medstore.example/index.html?a=2";
        CookieManager.getInstance().setCookie(url, "storeInfo=%7B%22storeId%22%3A3%7D");
        CookieManager.getInstance().setCookie(url, "storeToken=t");
        client.shouldOverrideUrlLoading(webView, url);
        // Refusing storage ends in a toast.
        answerPermissions(PERMISSION_DENIED);
        assertEquals("您拒绝了存储权限", ShadowToast.getTextOfLatestToast());
    }

    /** the page's camera/microphone request, recording the app's answer */
    private static class PageRequest extends PermissionRequest {
        /**
         * Null until the app answers, then grant or deny.
         */
        String answer;

        public Uri getOrigin() {
            return Uri.parse("https://h5.medstore.example");
        }

        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        public void grant(String[] resources) {
            answer = "grant";
        }

        public void deny() {
            answer = "deny";
        }
    }

    @Test
    public void webRtcRequestIsDeniedOnRefusalAndGrantedWithPermissions() {
        PageRequest refused = new PageRequest();
        chrome.onPermissionRequest(refused);
        // With none held, four permissions are requested: camera, the storage pair and microphone.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(PERMISSION_DENIED);
        assertEquals("deny", refused.answer);
        assertEquals("您拒绝了认证所需的权限", ShadowToast.getTextOfLatestToast());

        // With all four already held, the request is granted at once with no system prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1], Manifest.permission.RECORD_AUDIO);
        PageRequest granted = new PageRequest();
        chrome.onPermissionRequest(granted);
        assertEquals("grant", granted.answer);
    }

    @Test
    public void pageDialogsConfirmOrCancel() {
        List<Boolean> confirmed = new ArrayList<>();
        chrome.onJsAlert(webView, "u", "hello", new JsResult(result -> confirmed.add(result.getResult())));
        // Confirming the alert reports true through the JsResult receiver.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        JsResult confirm = new JsResult(null);
        chrome.onJsConfirm(webView, "u", "sure?", confirm);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("sure?", shadowOf(dialog).getMessage().toString());
        // The negative button cancels the confirm instead of confirming it.
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        // Runs callbacks posted to the main looper before the results are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), confirmed);
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void downloadOpensByIntentAndTitleAndProgressReachListeners() {
        // Only the URL matters: the app opens it with an intent whose data is that address.
        shadowWebView.getDownloadListener().onDownloadStart("https://h5.medstore.example/a.pdf", "ua", "", "application/pdf", 1);
        assertEquals("https://h5.medstore.example/a.pdf", shadowOf(app).getNextStartedActivity().getDataString());

        List<Object> heard = new ArrayList<>();
        fragment.setTitleListener(heard::add);
        fragment.setProgressListener((view, progress) -> heard.add(progress));
        chrome.onReceivedTitle(webView, "药店");
        chrome.onProgressChanged(webView, 60);
        // The title and progress reach the fragment's listeners in the order the page reports
        // them.
        assertEquals(Arrays.<Object>asList("药店", 60), heard);
    }

    // ---- upload from the page ----

    /** the page's file input; returns the chooser the app shows */
    private ListView requestFile() {
        // The chooser parameters are null; the test expects a support AlertDialog with a list in
        // return.
        chrome.onShowFileChooser(webView, page, null);
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        return chooser.getListView();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A small real JPEG, so decoding and compression have something to read.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void albumHandsBackCompressedJpeg() throws Exception {
        ListView items = requestFile();
        // Item 0 is the camera and item 1 the album.
        assertEquals(Arrays.asList("相机", "相册"), Arrays.asList(items.getAdapter().getItem(0), items.getAdapter().getItem(1)));
        items.performItemClick(null, 1, 1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        Uri picked = Uri.parse("content://gallery.app/images/7");
        String path = jpeg(new File(app.getCacheDir(), "picked.jpg")).getPath();
        // Answers only the calls the app makes on the cursor: a first row is present, any column
        // returns the file path, and close does nothing.
        shadowOf(app.getContentResolver()).setCursor(picked, new BaseCursor() { // the gallery's row, with MediaStore's DATA path
            public boolean moveToFirst() {
                return true;
            }

            public String getString(int column) {
                return path;
            }

            public void close() {
            }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The content URI is not passed on; the app hands back a file URI whose file decodes as an
        // image.
        assertEquals("file", uploaded.get(0).getScheme());
        assertNotNull(BitmapFactory.decodeFile(uploaded.get(0).getPath()));
    }

    /** camera permission granted, and a camera app installed */
    private void grantCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, STORAGE[0], STORAGE[1]);
        // A resolve entry for ACTION_IMAGE_CAPTURE makes a camera app appear installed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @Test
    public void cameraPhotoGoesThroughFileProviderAndIsHandedBack() throws Exception {
        grantCamera();
        requestFile().performItemClick(null, 0, 0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes through the FileProvider authority built from the package name.
        assertTrue(output.toString().startsWith("content://com.telnorio.doctor.fileProvider/"));

        // The photo is written under DCIM/camera in external storage, named by the URI's last
        // segment, which is where the test expects the provider to map it.
        jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/camera/" + output.getLastPathSegment()));
        // There is no data intent, so the camera result is found through the output file.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertNotNull(BitmapFactory.decodeFile(uploaded.get(0).getPath()));
    }

    @Test
    public void refusedCameraOrCancelledChooserHandsBackNull() throws Exception {
        // Without granted permissions, the camera item asks for them first.
        requestFile().performItemClick(null, 0, 0);
        answerPermissions(PERMISSION_DENIED);
        assertEquals("您拒绝了打开相机权限", ShadowToast.getTextOfLatestToast());

        chrome.onShowFileChooser(webView, page, null);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The refused camera and the cancelled chooser each hand back null once.
        assertEquals(Arrays.asList(null, null), uploaded);

        // no folder for the photo: the camera's answer is not taken for one
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("sdcard", ""));
        grantCamera();
        requestFile().performItemClick(null, 0, 0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // RESULT_OK with an empty intent adds no entry, so the list stays at the two earlier
        // nulls.
        assertEquals(Arrays.asList(null, null), uploaded);
    }

    @Test
    public void afterOpenCameraLinkPageGetsRecordedVideo() {
        // A link to the openCamera path switches the next file request to video recording.
        client.shouldOverrideUrlLoading(webView, "https://www.doctoryan.cn/openCamera?id=1");
        chrome.onShowFileChooser(webView, page, null);
        Intent record = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The output path uses the VID_ naming from FileUtils.
        assertTrue(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().contains("/VID_"));

        Uri video = Uri.parse("content://camera.app/video/1");
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(video));
        // The recorded video's URI is handed back as the camera returned it.
        assertEquals(Arrays.asList(video), uploaded);
    }
}
