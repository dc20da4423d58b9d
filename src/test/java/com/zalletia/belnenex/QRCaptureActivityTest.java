/*
 * Drives the QR scanning screen under Robolectric. Each test first sets whether the device reports
 * a camera flash, then builds the activity and feeds it frames or clicks. Frames go straight into
 * the screen's CameraScan as 300 by 300 grey bytes: a blank frame must leave the screen open, and
 * a frame holding an encoded QR code must finish it with that text as the result. The flash button
 * must be hidden when there is no flash, and with a flash it must toggle the torch.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;

import com.belnenex.sharp.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.CameraScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QRCaptureActivityTest {
    /**
     * Sets the flash feature on the shadow package manager before the build, because setup is when
     * the screen reads it. Calling open(false) and then open(true) in one test gives two screens
     * that see different answers.
     */
    private QRCaptureActivity open(boolean flash) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        return Robolectric.buildActivity(QRCaptureActivity.class).setup().get();
    }

    @Test
    public void scannedCodeBecomesTheResult() throws Exception {
        QRCaptureActivity activity = open(true);
        assertNotNull(activity.findViewById(R.id.previewView));
        CameraScan scan = activity.getCameraScan();
        // A blank frame carries no code, so the screen must stay open.
        scan.onFrame(new byte[300 * 300], 300, 300);
        assertFalse(activity.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("pair-code-42", BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[300 * 300];
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Dark modules become 0 and light ones 255, one byte per pixel, laid out row by
                // row at index y * 300 + x.
                frame[y * 300 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        scan.onFrame(frame, 300, 300);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("pair-code-42",
                shadowOf(activity).getResultIntent().getStringExtra(CameraScan.SCAN_RESULT));
    }

    @Test
    public void flashShownOnlyWithAFlashAndTogglesTheTorch() {
        assertEquals(View.GONE, open(false).findViewById(R.id.ivflash).getVisibility());

        QRCaptureActivity activity = open(true);
        View flash = activity.findViewById(R.id.ivflash);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        // The first click turns the torch on and marks the button selected; the second turns it
        // off.
        assertTrue(activity.getCameraScan().isTorchEnabled());
        assertTrue(flash.isSelected());
        flash.performClick();
        assertFalse(activity.getCameraScan().isTorchEnabled());
    }
}
