/*
 * Checks the screen capture service against a local Receiver. MirrorManager reports running while
 * the service lives, and frames handed to its sender reach the receiver. The stop and start
 * broadcasts turn sending off and on, and destroying the service makes MirrorManager report not
 * running.
 */
package com.belnenex.mirror;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class AndroidMirrorScreenCaptureServiceTest {
    @Test
    public void handedFramesReachTheReceiverWhileTheBroadcastsAllowIt() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        Receiver receiver = Receivers.start();
        // No socket is passed here, only the receiver's address and port.
        app.connect(null, "127.0.0.1", receiver.port);
        ServiceController<AndroidMirrorScreenCaptureService> controller = Robolectric.buildService(AndroidMirrorScreenCaptureService.class).create();
        AndroidMirrorScreenCaptureService service = controller.get();
        assertTrue(MirrorManager.getInstance().isRunning());
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        service.sender.send(frame);
        // Polls until the receiver has counted exactly one frame.
        Receivers.await("a frame", () -> receiver.framesReceived.get() == 1);

        app.sendBroadcast(new Intent("com.belnenex.mirror.stopmirror"));
        // Broadcast receivers run on the main looper, so it is idled before the sending flag is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.sending);
        app.sendBroadcast(new Intent("com.belnenex.mirror.startmirror"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.sending);
        service.sender.send(frame);
        // The count must reach two, so the frame sent after the restart arrives as well.
        Receivers.await("a frame on a new link", () -> receiver.framesReceived.get() == 2);

        // After destroy, MirrorManager must no longer report running; the receiver is stopped
        // last.
        controller.destroy();
        assertFalse(MirrorManager.getInstance().isRunning());
        receiver.stop();
    }
}
