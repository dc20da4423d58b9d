/*
 * Checks small device helpers under Robolectric: the click guard's timing, permission, overlay and
 * app-op checks against shadowed settings, the WiFi feature that hides file sharing, and a stored
 * boolean preference.
 */
package com.zalletia.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.belnenex.util.ClickGuard;
import com.belnenex.util.SystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import support.device.check.DeviceChecker;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clickGuardDropsRepeatsWithinHalfASecond() throws Exception {
        // Sleeping first puts any earlier click more than half a second back, so the first call
        // counts as a fresh click.
        Thread.sleep(500);
        assertFalse(ClickGuard.isFastClick());
        // A second call straight away is a fast click; after another 500 ms it is not.
        assertTrue(ClickGuard.isFastClick());
        Thread.sleep(500);
        assertFalse(ClickGuard.isFastClick());
    }

    @Test
    public void permissionChecksFollowWhatIsGranted() {
        assertFalse(NetworkUtil.hasStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read access alone is not enough: storage permission needs both read and write granted.
        assertFalse(NetworkUtil.hasStoragePermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(NetworkUtil.hasStoragePermission(app));

        assertFalse(NetworkUtil.hasRecordAudioPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(NetworkUtil.hasRecordAudioPermission(app));

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(NetworkUtil.hasOverlayPermission(app));
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(NetworkUtil.hasOverlayPermission(app) && SystemUtil.canDrawOverlays(app));

        // App-op 24 is drawing over other apps.
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(24, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // The op is passed as its number in a string, and an errored mode reads as not allowed.
        assertFalse(SystemUtil.checkOp(app, "24"));
        shadowOf(appOps).setMode(24, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(SystemUtil.checkOp(app, "24"));
        assertTrue(SystemUtil.supportsDocumentPicker());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
        // Without the WiFi feature, file sharing is hidden.
        assertTrue(DeviceChecker.shouldHideFileShare(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        assertFalse(DeviceChecker.shouldHideFileShare(app));

        // A key that was never set returns the given default.
        assertTrue(PrefsUtil.getBoolean(app, "RECORD_AUDIO_TIP_SHOW", true));
        PrefsUtil.putBoolean(app, "RECORD_AUDIO_TIP_SHOW", false);
        assertFalse(PrefsUtil.getBoolean(app, "RECORD_AUDIO_TIP_SHOW", true));
    }
}
