/*
 * Checks on Robolectric that the running application is App and that it configured the crash and
 * upgrade library at start. It covers the channel, the version, the large icon, which activity may
 * show the upgrade dialog, and a custom dialog layout.
 */
package com.telnorio.doctor;

import android.view.LayoutInflater;
import android.view.View;

import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.telnorio.doctor.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsBuglyWithItsStrategyAndUpgradeDialog() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Thread.setDefaultUncaughtExceptionHandler(null); // Bugly's handler exits the JVM
        assertEquals("release", CrashReport.getAppChannel());
        assertEquals("1.0.0", CrashReport.getAppVer());
        assertEquals(R.mipmap.ic_launcher, Beta.largeIconId);
        assertTrue(Beta.canShowUpgradeActs.contains(WebViewActivity.class));
        assertEquals(R.layout.upgrade_dialog, Beta.upgradeDialogLayoutId);

        // Inflated with no parent only to be searched: each Beta tag must name a view in the
        // layout, and the tag itself is the failure message.
        View dialog = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(Beta.upgradeDialogLayoutId, null);
        for (String tag : new String[]{Beta.TAG_IMG_BANNER, Beta.TAG_TITLE, Beta.TAG_UPGRADE_INFO, Beta.TAG_UPGRADE_FEATURE,
                Beta.TAG_CANCEL_BUTTON, Beta.TAG_CONFIRM_BUTTON, Beta.TAG_TIP_MESSAGE}) {
            assertNotNull(tag, dialog.findViewWithTag(tag));
        }
    }
}
