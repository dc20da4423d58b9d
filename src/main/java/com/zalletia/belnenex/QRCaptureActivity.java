/*
 * Runs a QR-only camera scanner on top of the CaptureActivity base from com.king.zxing. The ids
 * returned below tell the base class which layout, preview view and flash view to use, and
 * initCameraScan then sets the decoding and camera options. onCreate looks up the same flash view
 * again, hides it on devices without a camera flash and routes its clicks to onClick, which
 * toggles the torch.
 */
package com.zalletia.belnenex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;

import com.belnenex.sharp.R;
import com.king.zxing.CameraScan;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.config.ResolutionCameraConfig;

/**
 * Screen whose layout, preview view and flash control are supplied through getLayoutId,
 * getPreviewViewId and getFlashlightId below.
 */
public class QRCaptureActivity extends CaptureActivity implements View.OnClickListener {
    /**
     * Same view as the flash id handed to the base class, looked up again in onCreate so its
     * visibility and click listener can be set here.
     */
    private TextView mIvFlash;
    @Override
    public int getFlashlightId() {
        return R.id.ivflash;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_qr_capture;
    }

    @Override
    public int getPreviewViewId() {
        return R.id.previewView;
    }

    @Override
    public void initCameraScan() {
        // The parent setup runs first, then the object from getCameraScan() is adjusted by the
        // calls that follow.
        super.initCameraScan();
        // Only QR codes are decoded, vertical-code support is off, and inverted-luminance frames
        // are also tried, so light-on-dark codes can decode.
        DecodeConfig decodeConfig = new DecodeConfig();
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS);
        decodeConfig.setSupportVerticalCode(false);
        decodeConfig.setSupportLuminanceInvert(true);
        // With full-area scan off, only a region sized by the 0.8 ratio of the frame is analysed,
        // not the whole image.
        decodeConfig.setAreaRectRatio(0.8f);
        decodeConfig.setFullAreaScan(false);
        CameraScan cameraScan = getCameraScan();
        cameraScan.setPlayBeep(false);
        cameraScan.setVibrate(true);
        cameraScan.setCameraConfig(new ResolutionCameraConfig(this));
        cameraScan.setNeedAutoZoom(false);
        cameraScan.setNeedTouchZoom(true);
        // Light thresholds in lux, 45 for dark and 100 for bright, are given to the scanner
        // together with the flashlight view bound on the next line.
        cameraScan.setDarkLightLux(45.0f);
        cameraScan.setBrightLightLux(100.0f);
        cameraScan.bindFlashlightView(ivFlashlight);
        cameraScan.setOnScanResultCallback(this);
        // The decode settings above take effect only through this analyzer; setAnalyzeImage(true)
        // then lets frames be analysed.
        cameraScan.setAnalyzer(new com.king.zxing.analyze.MultiFormatAnalyzer(decodeConfig));
        cameraScan.setAnalyzeImage(true);

    }

    /**
     * Asks the package manager whether the device declares a camera flash; onCreate uses the
     * answer to hide the flash button.
     */
    public boolean hasFlash() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    @Override
    public boolean onScanResultCallback(Result rawResult) {

        // Returns false for every result, with no handling of the decoded content here.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivflash) {
            toggleTorchState();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIvFlash = findViewById(R.id.ivflash);
        // On devices without a flash the button is hidden but still gets the listener; it cannot
        // be tapped while gone.
        if(!hasFlash()){
            mIvFlash.setVisibility(View.GONE);
        }
        mIvFlash.setOnClickListener(this);
    }



}
