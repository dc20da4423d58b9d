// Stand-in for zxing-lite 2.x's API: only the members QRCaptureActivity calls, own code.
// The camera stand-in takes frames of any size, so there is no resolution to choose.
package com.king.zxing.config;

import android.content.Context;

public class ResolutionCameraConfig {
    public ResolutionCameraConfig(Context context) {
    }
}
