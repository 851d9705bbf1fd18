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
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screensaver: NetWork.getPingBaoInfo against a local server, then demo.startPlay() from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSaverTest {

    private static final String RECORDS = "[{\"createTime\":\"2026-12-01 09:00\",\"uname\":\"张三\",\"age\":30,\"telphone\":\"13800000000\"},"
            + "{\"createTime\":\"2026-12-02 10:00\",\"uname\":\"李四\",\"age\":41,\"telphone\":\"13900000000\"}]";
    private static final String MARQUEE = "2026-12-01 09:00        张三        30        13800000000        |        "
            + "2026-12-02 10:00        李四        41        13900000000        |        ";

    private Application app;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(null); // Bugly's handler exits the JVM
        server = new MockWebServer();
        server.start();
        Api.BANNER_URL = server.url("/list?storeId=").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** serves the list (each document a comma list of file names), then each file; waits for NetWork's thread */
    private RecordedRequest download(MockResponse list, String... documents) throws Exception {
        StringBuilder screens = new StringBuilder();
        List<String> names = new ArrayList<>();
        for (String document : documents) {
            StringBuilder urls = new StringBuilder();
            for (String name : document.split(",")) {
                urls.append(urls.length() > 0 ? "," : "").append(server.url("/" + name));
                names.add(name);
            }
            screens.append(screens.length() > 0 ? "," : "").append("{\"screenDocument\":\"").append(urls).append("\"}");
        }
        server.enqueue(list.getBody() != null ? list : list.setBody(
                "{\"code\":200,\"data\":{\"screenList\":[" + screens + "],\"visitRecordList\":" + RECORDS + "}}"));
        for (String name : names) {
            server.enqueue(new MockResponse().setBody("bytes of " + name));
        }
        NetWork.getPingBaoInfo(app, "tok", 12);
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith(NetWork.class.getName())) {
                    thread.getKey().join(10000);
                    break;
                }
            }
        }
        return request;
    }

    private List<String> saved() throws Exception {
        List<String> saved = new ArrayList<>();
        for (File file : SaveUtils.getFiles(app)) {
            saved.add(file.getName() + "=" + new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }
        return saved;
    }

    @Test
    public void downloadSavesFilesInOrderAndVisitRecords() throws Exception {
        RecordedRequest request = download(new MockResponse(), "a.jpg,b.mp4", "c.png");
        assertEquals("/list?storeId=12&plat=2&appversion=1.0.0", request.getPath());
        assertEquals("Bearer tok", request.getHeader("Authorization"));
        assertEquals(Arrays.asList("000_a.jpg=bytes of a.jpg", "001_b.mp4=bytes of b.mp4", "002_c.png=bytes of c.png"), saved());
        assertEquals(MARQUEE, SharedUtil.getString(app, "marquee", ""));
    }

    @Test
    public void failedListEmptiesFolderAndKeepsMarquee() throws Exception {
        download(new MockResponse(), "a.jpg");
        download(new MockResponse().setBody("{\"code\":500,\"data\":{\"screenList\":[{\"screenDocument\":\"x.jpg\"}],\"visitRecordList\":"
                + RECORDS.replace("张三", "王五") + "}}"));
        assertEquals(Arrays.asList(), saved());
        assertEquals(MARQUEE, SharedUtil.getString(app, "marquee", ""));

        download(new MockResponse(), "a.jpg");
        download(new MockResponse().setResponseCode(503).setBody("busy"));
        assertEquals(Arrays.asList(), saved());
        assertEquals(MARQUEE, SharedUtil.getString(app, "marquee", ""));
    }

    /** the page's call of demo.startPlay() in the launcher; returns the play screen it opened */
    private Activity startPlay() throws Exception {
        WebViewActivity launcher = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        Object demo = shadowOf((WebView) launcher.findViewById(R.id.webView)).getJavascriptInterface("demo");
        Method startPlay = demo.getClass().getMethod("startPlay");
        startPlay.setAccessible(true);
        startPlay.invoke(demo);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
    }

    private List<String> switches() {
        List<String> switches = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("result")) {
            if (item.msg.startsWith("屏保切换")) {
                switches.add(item.msg.substring(item.msg.length() - 1));
            }
        }
        return switches;
    }

    @Test
    public void startPlayLoopsSavedImagesAndVideoWithMarquee() throws Exception {
        assertEquals(0, switches().size() + SaveUtils.getFiles(app).size());
        startPlay().finish(); // nothing saved yet: opens without a crash

        download(new MockResponse(), "1.jpg,2.png", "3.mp4");
        Activity play = startPlay();
        assertEquals(MARQUEE, ((TextView) play.findViewById(R.id.marquee)).getText().toString());
        ViewGroup banner = (ViewGroup) play.findViewById(R.id.banner);
        VideoView video = (VideoView) banner.getChildAt(0);
        View image = banner.getChildAt(1);

        assertEquals(Arrays.asList("0"), switches());
        assertEquals(View.VISIBLE, image.getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("0", "1"), switches());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("0", "1", "2"), switches());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadowOf(video).getVideoPath().endsWith("3.mp4"));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // a video plays to its end
        assertEquals(3, switches().size());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("0", "1", "2", "0"), switches());
        assertEquals(View.VISIBLE, image.getVisibility());

        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(play.isFinishing());
    }
}
