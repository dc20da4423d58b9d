package support.device.check;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What this device can take part in.
 */
public final class DeviceChecker {
    /**
     * File sharing lets a browser on the local network reach the phone's web server, so it is
     * hidden on a device without Wi-Fi.
     */
    public static boolean shouldHideFileShare(Context context) {
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }
}
