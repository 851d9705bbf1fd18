/*
 * Application subclass that prepares the process before any activity runs. attachBaseContext
 * installs MultiDex first, because it runs before onCreate and the classes used later may live in
 * secondary dex files. onCreate then enables WebView debugging for debuggable builds, initialises
 * VideoPlayManeger with the application, and finally configures Bugly crash reporting and its Beta
 * upgrade module in initBugly.
 */
package com.telnorio.doctor;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.webkit.WebView;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.telnorio.doctor.ui.WebViewActivity;
import com.telnorio.doctor.utils.Utils;

public class App extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT), and the flag test reads
        // the manifest debuggable bit, so release builds never turn on remote WebView inspection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        VideoPlayManeger.init(this);

        initBugly();
    }

    private void initBugly() {
        // The strategy carries the channel, version and package name reported with crashes, and
        // the static Beta fields below are all assigned before Bugly.init, which is the last call.
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel("release");
        // Reports the same version string that NetWork appends to the banner request URL.
        strategy.setAppVersion(Utils.getAPPVersion(this));
        // This is a fixed string, not context.getPackageName(), so it does not change if the
        // applicationId changes.
        strategy.setAppPackageName("com.YKXY.ydf");


        /***** Beta高级设置 *****/
        /**
         * true表示app启动自动初始化升级模块；
         * false不好自动初始化
         * 开发者如果担心sdk初始化影响app启动速度，可以设置为false
         * 在后面某个时刻手动调用
         */
        Beta.autoInit = true;

        /**
         *  true表示初始化时自动检查升级
         *  false表示不会自动检查升级，需要手动调用Beta.checkUpgrade()方法
         */
        Beta.autoCheckUpgrade = true;

        /**
         *  设置启动延时为5s，APP启动5s后初始化SDK
         */
        Beta.initDelay = 5 * 1000;

        /**
         * 设置通知栏大图标，largeIconId为项目中的图片资源；
         */
        Beta.largeIconId = R.mipmap.ic_launcher;

        /**
         * 设置sd卡的Download为更新资源保存目录;
         * 后续更新资源会保存在此目录
         */
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        /**
         * 在WiFi下自动下载更新
         */
        Beta.autoDownloadOnWifi = true;

        /**
         * 在通知栏显示下载进度
         */
        Beta.enableNotification = true;

        /**
         * 已经确认过的弹窗在APP下次启动自动检查更新时不再显示
         */
        Beta.showInterruptedStrategy = false;

        /**
         * 只允许在WebViewActivity上显示更新弹窗，其他activity上不显示弹窗;
         */
        Beta.canShowUpgradeActs.add(WebViewActivity.class);

        /**
         * 设置自定义的提示更新布局
         */
        Beta.upgradeDialogLayoutId = R.layout.upgrade_dialog;

        /**
         * 集成升级SDK
         * @param applicationContext - context
         * @param appId - App ID from bugly
         * @param debugMode - true if enable debug mode
         */
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }
}
