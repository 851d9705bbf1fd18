/*
 * Drives the screensaver end to end on Robolectric against a local MockWebServer.
 * NetWork.getPingBaoInfo fetches the list and saves the files and the marquee text. Then the
 * launcher's page bridge opens PlayActivity, whose banner is stepped by advancing the main looper
 * clock.
 */
package com.telnorio.doctor.net;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.telnorio.doctor.R;
import com.telnorio.doctor.ui.PlayActivity;
import com.telnorio.doctor.ui.WebViewActivity;
import com.telnorio.doctor.utils.SaveUtils;
import com.telnorio.doctor.utils.SharedUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screensaver: NetWork.getPingBaoInfo against a local server, then the page's demo.startPlay().
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

    /**
     * Single-quoted JSON, which the list parser in use must accept for these tests to pass.
     */
    private static final String RECORDS = "[{'createTime':'12-01 09:00','uname':'张三','age':30,'telphone':'138'},"
            + "{'createTime':'12-02 10:00','uname':'李四','age':41,'telphone':'139'}]";
    /**
     * The expected marquee: each record's four fields separated by eight spaces, followed by a bar
     * and eight spaces.
     */
    private static final String MARQUEE = "12-01 09:00        张三        30        138        |        "
            + "12-02 10:00        李四        41        139        |        ";

    private Application app;
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(null); // Bugly's handler exits the JVM
        // Ends at storeId= so the store id is appended; the tests expect plat=2 and the app
        // version after it.
        Api.BANNER_URL = server.url("/list?storeId=").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** serves the list, then any file as "bytes of /name"; returns the list request once NetWork's thread ended */
    private RecordedRequest download(MockResponse list) throws Exception {
        // List paths get the given response, and every other path echoes itself, so a saved file's
        // content shows which address it came from.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/list") ? list : new MockResponse().setBody("bytes of " + request.getPath());
            }
        });
        NetWork.getPingBaoInfo(app, "tok", 12);
        // The list is expected as the first request; receiving it within ten seconds shows the
        // background work has started.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // Joins every live thread with NetWork in its stack, up to ten seconds each, so downloads
        // and preference writes finish before the assertions run; threads already done are not
        // listed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(thread.getStackTrace()).contains(NetWork.class.getName())) {
                thread.join(10000);
            }
        }
        return request;
    }

    private MockResponse list(int code, String... documents) {
        List<String> screens = new ArrayList<>();
        for (String document : documents) {
            // Puts the server base before the first name and after each comma: "a.jpg,b.mp4"
            // becomes base+a.jpg,base+b.mp4.
            screens.add("{'screenDocument':'" + server.url("/").toString() + document.replace(",", "," + server.url("/")) + "'}");
        }
        // ArrayList.toString joins entries as [x, y], which reads as a JSON array.
        return new MockResponse().setBody("{'code':" + code + ",'data':{'screenList':" + screens + ",'visitRecordList':" + RECORDS + "}}");
    }

    private List<String> saved() throws Exception {
        List<String> saved = new ArrayList<>();
        for (File file : SaveUtils.getFiles(app)) {
            // One name=content string per file, in getFiles order.
            saved.add(file.getName() + "=" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return saved;
    }

    @Test
    public void downloadSavesFilesInOrderAndVisitRecords() throws Exception {
        // Indices run across all entries: a and b from the first entry and c from the second give
        // 000, 001 and 002.
        RecordedRequest request = download(list(200, "a.jpg,b.mp4", "c.png"));
        assertEquals("/list?storeId=12&plat=2&appversion=1.0.0", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals(Arrays.asList("000_a.jpg=bytes of /a.jpg", "001_b.mp4=bytes of /b.mp4", "002_c.png=bytes of /c.png"), saved());
        assertEquals(MARQUEE, SharedUtil.getString(app, "marquee", ""));
    }

    @Test
    public void failedListKeepsFilesAndMarqueeWithoutCrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions from background threads instead of ending the run, so any crash
        // shows up as a non-empty list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        download(list(200, "a.jpg"));
        SharedUtil.setString(app, "marquee", "old");
        // Three failures (code 500 inside a well-formed body, HTTP 503, and a body that is not
        // JSON); each must leave the files and the marquee untouched.
        for (MockResponse failure : new MockResponse[]{list(500, "x.jpg"), new MockResponse().setResponseCode(503),
                new MockResponse().setBody("<html>busy</html>")}) {
            download(failure);
            assertEquals(Arrays.asList("000_a.jpg=bytes of /a.jpg"), saved());
            assertEquals("old", SharedUtil.getString(app, "marquee", ""));
        }
        assertEquals(Arrays.asList(), crashes);
    }

    /** the page's call of demo.startPlay() in the launcher; returns the play screen it opened */
    private Activity startPlay() throws Exception {
        WebViewActivity launcher = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Object demo = shadowOf((WebView) launcher.findViewById(R.id.webView)).getJavascriptInterface("demo");
        Method startPlay = demo.getClass().getMethod("startPlay");
        // Lets reflection call the method even if its class is not public.
        startPlay.setAccessible(true);
        startPlay.invoke(demo);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    /** the positions the play screen heard from the banner */
    private String switches() {
        StringBuilder switches = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("result")) {
            // The prefix is six characters (four Chinese characters, a colon and a space), so
            // substring(6) leaves the index; single digits concatenate, as in 0120.
            switches.append(item.msg.startsWith("屏保切换: ") ? item.msg.substring(6) : "");
        }
        return switches.toString();
    }

    @Test
    public void startPlayLoopsSavedImagesAndVideoWithMarquee() throws Exception {
        // With no files the banner shows nothing and logs no position.
        startPlay().finish(); // nothing saved yet: opens without a crash
        assertEquals("", switches());

        download(list(200, "1.jpg,2.png", "3.mp4"));
        Activity play = startPlay();
        assertEquals(MARQUEE, ((TextView) play.findViewById(R.id.marquee)).getText().toString());
        ViewGroup banner = (ViewGroup) play.findViewById(R.id.banner);
        // Child 0 is the video and child 1 the image, following the order the banner adds them.
        VideoView video = (VideoView) banner.getChildAt(0);
        View image = banner.getChildAt(1);
        assertEquals("0", switches());
        // Five seconds matches the banner's image delay, so each idle moves one step: 1.jpg to
        // 2.png, then to 3.mp4.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("01", switches());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("012", switches());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("3.mp4"));
        // A video does not advance on time; only the completion call below moves it on, wrapping
        // to 0 and showing the image view again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // a video plays to its end
        assertEquals("012", switches());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("0120", switches());
        assertEquals(View.VISIBLE, image.getVisibility());

        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(play.isFinishing());
    }
}
