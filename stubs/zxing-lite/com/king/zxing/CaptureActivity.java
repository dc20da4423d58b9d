// Stand-in for zxing-lite 2.x's API: only the members QRCaptureActivity calls, own code.
package com.king.zxing;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

public abstract class CaptureActivity extends AppCompatActivity implements CameraScan.OnScanResultCallback {
    protected View previewView;
    protected View ivFlashlight;
    private CameraScan mCameraScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        previewView = findViewById(getPreviewViewId());
        // This stub sets no click listener on the flashlight view and starts no camera, unlike
        // zxing-lite's CaptureActivity.
        ivFlashlight = findViewById(getFlashlightId());
        initCameraScan();
    }

    public abstract int getLayoutId();

    public abstract int getPreviewViewId();

    public abstract int getFlashlightId();

    public void initCameraScan() {
        mCameraScan = new CameraScan(this);
        mCameraScan.setOnScanResultCallback(this);
    }

    public CameraScan getCameraScan() {
        return mCameraScan;
    }

    /** False lets the scan end the screen with the result text (RESULT_OK, extra SCAN_RESULT). */
    @Override
    public boolean onScanResultCallback(Result result) {
        return false;
    }

    protected void toggleTorchState() {
        boolean torch = !mCameraScan.isTorchEnabled();
        mCameraScan.enableTorch(torch);
        if (ivFlashlight != null) {
            ivFlashlight.setSelected(torch);
        }
    }
}
