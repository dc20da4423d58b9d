package com.belnenex.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * What the platform offers: the document picker, drawing over other apps, app-op modes.
 */
public final class SystemUtil {
    /** The system document picker (ACTION_OPEN_DOCUMENT) came with KitKat. */
    public static boolean supportsDocumentPicker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Before Marshmallow the overlay permission was granted at install. */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Whether this app's mode for the app-op numbered op (e.g. "24", drawing over other apps) is
     * allowed. The numbered check is hidden API, so it is reached by reflection; false if that
     * fails.
     */
    public static boolean checkOp(Context context, String op) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        try {
            Object mode = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class)
                    .invoke(manager, Integer.parseInt(op), Process.myUid(), context.getPackageName());
            return (Integer) mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return false;
        }
    }
}
