// Stand-in for zxing-lite 2.x's API: only the members QRCaptureActivity calls, own code.
// There is no CameraX here: the camera is whoever hands frames to onFrame.
package com.king.zxing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;

import com.google.zxing.Result;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.king.zxing.config.ResolutionCameraConfig;

/**
 * Concrete here, while zxing-lite's CameraScan is abstract and leaves the camera work to its
 * DefaultCameraScan.
 */
public class CameraScan {
    public static final String SCAN_RESULT = "SCAN_RESULT";

    public interface OnScanResultCallback {
        boolean onScanResultCallback(Result result);
    }

    private final Activity activity;
    private OnScanResultCallback callback;
    private MultiFormatAnalyzer analyzer;
    private boolean analyzeImage = true;
    private boolean vibrate;
    private boolean torch;

    public CameraScan(Activity activity) {
        this.activity = activity;
    }

    public CameraScan setOnScanResultCallback(OnScanResultCallback callback) {
        this.callback = callback;
        return this;
    }

    public CameraScan setAnalyzer(MultiFormatAnalyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    public CameraScan setAnalyzeImage(boolean analyzeImage) {
        this.analyzeImage = analyzeImage;
        return this;
    }

    public CameraScan setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
        return this;
    }

    // The stand-in has no sound, zoom, light sensor or camera settings: these keep nothing.
    public CameraScan setPlayBeep(boolean playBeep) {
        return this;
    }

    public CameraScan setCameraConfig(ResolutionCameraConfig config) {
        return this;
    }

    public CameraScan setNeedAutoZoom(boolean needAutoZoom) {
        return this;
    }

    public CameraScan setNeedTouchZoom(boolean needTouchZoom) {
        return this;
    }

    public CameraScan setDarkLightLux(float lux) {
        return this;
    }

    public CameraScan setBrightLightLux(float lux) {
        return this;
    }

    public CameraScan bindFlashlightView(View view) {
        return this;
    }

    public void enableTorch(boolean torch) {
        // Only the flag changes here; the zxing-lite class also switches the camera's torch on or
        // off.
        this.torch = torch;
    }

    public boolean isTorchEnabled() {
        return torch;
    }

    /** A camera frame (its luminance plane, one byte a pixel) to analyze. */
    public void onFrame(byte[] luminance, int width, int height) {
        if (!analyzeImage || analyzer == null) {
            return;
        }
        Result result = analyzer.analyze(luminance, width, height);
        if (result != null) {
            activity.runOnUiThread(() -> onResult(result));
        }
    }

    private void onResult(Result result) {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(150);
            }
        }
        if (callback != null && callback.onScanResultCallback(result)) {
            return;
        }
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra(SCAN_RESULT, result.getText()));
        activity.finish();
    }
}
