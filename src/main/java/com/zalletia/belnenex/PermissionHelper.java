/*
 * Request codes tie each asynchronous answer back to its action. The three runtime permissions
 * come back through onRequestPermissionsResult, while overlay access is granted on a settings
 * screen and comes back through onActivityResult under REQUEST_STARTSCREENMIRROR. MainActivity
 * must forward both callbacks here for any deferred action to run. The helper is all static and
 * keeps no state but the weak reference in each rationale request.
 */
package com.zalletia.belnenex;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.belnenex.util.SystemUtil;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * MainActivity's permission dispatcher, in the shape permissionsdispatcher generates: each action
 * runs at once while its permissions are held, else after the user grants them. Storage runs
 * refreshAll (denied: showStorageRationale), the camera openEmyLive (denied: showCameraRationale),
 * recording onAudioPermissionQAction (never to be asked again: showSpeakerPermissionDialog), and
 * drawing over other apps startScreenMirror, asked on the system's overlay screen (rationale:
 * showOverlayRequest; denied: showOverlayRationale).
 */
final class PermissionHelper {
    /**
     * The codes 0 to 3 must stay distinct, since the result callbacks pick the action by code
     * alone.
     */
    private static final int REQUEST_REFRESHALL = 0;
    private static final String[] PERMISSION_REFRESHALL = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_STARTSCREENMIRROR = 1;
    /**
     * Never passed to requestPermissions; it is only checked as held and used to ask whether a
     * rationale is due.
     */
    private static final String[] PERMISSION_STARTSCREENMIRROR = {Manifest.permission.SYSTEM_ALERT_WINDOW};
    private static final int REQUEST_OPENEMYLIVE = 2;
    private static final String[] PERMISSION_OPENEMYLIVE = {Manifest.permission.CAMERA};
    private static final int REQUEST_ONAUDIOPERMISSIONQACTION = 3;
    private static final String[] PERMISSION_ONAUDIOPERMISSIONQACTION = {Manifest.permission.RECORD_AUDIO};

    private PermissionHelper() {
    }

    static void refreshAllWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REFRESHALL)) {
            target.refreshAll();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REFRESHALL, REQUEST_REFRESHALL);
        }
    }

    static void startScreenMirrorWithPermissionCheck(MainActivity target) {
        // A held permission or the system's overlay check either counts; otherwise a due rationale
        // comes first, with a request whose proceed opens the settings screen and whose cancel
        // shows the overlay rationale.
        if (canDrawOverlays(target)) {
            target.startScreenMirror();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTSCREENMIRROR)) {
            target.showOverlayRequest(new StartScreenMirrorPermissionRequest(target));
        } else {
            requestOverlay(target);
        }
    }

    static void openEmyLiveWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_OPENEMYLIVE)) {
            target.openEmyLive();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_OPENEMYLIVE, REQUEST_OPENEMYLIVE);
        }
    }

    static void onAudioPermissionQActionWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ONAUDIOPERMISSIONQACTION)) {
            target.onAudioPermissionQAction();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ONAUDIOPERMISSIONQACTION, REQUEST_ONAUDIOPERMISSIONQACTION);
        }
    }

    /** The user is back from the overlay settings screen. */
    static void onActivityResult(MainActivity target, int requestCode) {
        // Results under any other code are not this helper's and are left untouched.
        if (requestCode != REQUEST_STARTSCREENMIRROR) {
            return;
        }
        // The settings screen returns no grant result, so access is checked afresh: a user who
        // left without enabling it gets the rationale.
        if (canDrawOverlays(target)) {
            target.startScreenMirror();
        } else {
            target.showOverlayRationale();
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REFRESHALL:
                // verifyPermissions needs every result granted, so refreshAll runs only when both
                // read and write were allowed.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.refreshAll();
                } else {
                    target.showStorageRationale();
                }
                break;
            case REQUEST_OPENEMYLIVE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.openEmyLive();
                } else {
                    target.showCameraRationale();
                }
                break;
            case REQUEST_ONAUDIOPERMISSIONQACTION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.onAudioPermissionQAction();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ONAUDIOPERMISSIONQACTION)) {
                    target.showSpeakerPermissionDialog();
                }
                break;
            // REQUEST_STARTSCREENMIRROR never arrives here, as overlay access is asked through
            // startActivityForResult.
            default:
                break;
        }
    }

    private static boolean canDrawOverlays(MainActivity target) {
        return PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSCREENMIRROR) || SystemUtil.canDrawOverlays(target);
    }

    private static void requestOverlay(MainActivity target) {
        // The package Uri opens the overlay setting for this app; the answer returns to
        // onActivityResult under REQUEST_STARTSCREENMIRROR.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + target.getPackageName()));
        target.startActivityForResult(intent, REQUEST_STARTSCREENMIRROR);
    }

    private static final class StartScreenMirrorPermissionRequest implements PermissionRequest {
        /**
         * Weak, so a pending rationale does not keep a finished MainActivity alive; once it is
         * collected, proceed and cancel do nothing.
         */
        private final WeakReference<MainActivity> weakTarget;

        private StartScreenMirrorPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target != null) {
                requestOverlay(target);
            }
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target != null) {
                target.showOverlayRationale();
            }
        }
    }
}
