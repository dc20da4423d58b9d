/*
 * Checks the permissions the home screen's actions need: storage needs both read and write,
 * recording needs audio, and overlay drawing goes through SystemUtil.
 */
package com.zalletia.utils;

import android.Manifest;
import android.content.Context;

import com.belnenex.util.SystemUtil;

import permissions.dispatcher.PermissionUtils;

/**
 * Whether the permissions the home screen's actions need are held.
 */
public final class NetworkUtil {
    public static boolean hasStoragePermission(Context context) {
        // True only when every listed permission is granted.
        return PermissionUtils.hasSelfPermissions(context, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return PermissionUtils.hasSelfPermissions(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasOverlayPermission(Context context) {
        return SystemUtil.canDrawOverlays(context);
    }
}
