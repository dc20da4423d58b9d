/*
 * Opens the camera when the preview surface appears, shows its preview turned for portrait, and
 * converts NV21 preview frames to bitmaps for FrameSender. The surface callbacks own the camera:
 * surfaceCreated opens and starts it, and surfaceDestroyed clears the frame callback, stops and
 * releases it. A frame is converted only while the sender reports idle, so frames arriving during
 * a send are dropped rather than queued. onDestroy closes the sender.
 */
package com.zalletia.emylive;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenex.mirror.FrameSender;
import com.belnenex.sharp.R;

import java.io.IOException;

/**
 * Shows the phone camera's preview and sends its frames to the receiver.
 */
public class EMyLiveActivity9 extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    private FrameSender sender;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_emylive);
        // Portrait: the back camera of most phones sits sideways to it, so the preview is turned 90
        // degrees in surfaceCreated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        sender = new FrameSender(this);
        ((SurfaceView) findViewById(R.id.emylive_sv_camera)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.w("EMyLive", "no preview display: " + e.getMessage());
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is cleared before release so no frame reaches onPreviewFrame for a released
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Skipped frames are lost, not buffered, which keeps conversion work to one frame per
        // send.
        if (sender.isIdle()) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            sender.send(toBitmap(data, size.width, size.height));
        }
    }

    /**
     * NV21 holds a luma byte per pixel, then one V,U byte pair per 2x2 block; BT.601 turns them
     * into RGB.
     */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // The chroma plane starts after width*height luma bytes; each chroma row serves
                // two pixel rows and (x & ~1) picks the pair for the two-pixel column. Example:
                // width 4, height 2, pixel (3,1) reads luma at 7 and chroma at 8 + 0 + 2 = 10, V
                // at 10 and U at 11.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                // Red, green and blue go to bits 16, 8 and 0 under full alpha; each is clamped
                // because the sums can leave 0..255, e.g. luma 250 with v 100 gives 390.2, clamped
                // to 255.
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // The cast truncates toward zero before the clamp, so 254.9 becomes 254.
        return Math.max(0, Math.min(255, (int) value));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is released in surfaceDestroyed, so only the sender is closed here.
        sender.close();
    }
}
