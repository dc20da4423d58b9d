/*
 * Checks that a camera preview frame from either camera screen, the base activity or its Pro
 * subclass, reaches the Receiver's frame port, and that destroying the surface releases the
 * camera.
 */
package com.zalletia.emylive;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class EMyLiveActivity9Test {
    @Test
    public void cameraFramesReachTheReceiverFromBothScreens() throws Exception {
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        Receiver receiver = Receivers.start();
        // Only host and port are given, with no control socket. Frames arrive on the Receiver's
        // port + 2, where serveSink counts them.
        app.connect(null, "127.0.0.1", receiver.port);
        int sent = 0;
        for (Class<? extends EMyLiveActivity9> screen : Arrays.asList(EMyLiveActivity9.class, EMyLiveProActivity.class)) {
            EMyLiveActivity9 activity = Robolectric.buildActivity(screen).setup().get();
            SurfaceView view = activity.findViewById(R.id.emylive_sv_camera);
            activity.surfaceCreated(view.getHolder());
            Camera camera = activity.camera;
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The buffer is sized for a 12-bits-per-pixel preview; for example, 320x240 gives
            // 115200 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            // framesReceived keeps counting across both screens, so each pass expects exactly one
            // more.
            int expected = ++sent;
            Receivers.await("a camera frame", () -> receiver.framesReceived.get() == expected);
            activity.surfaceDestroyed(view.getHolder());
            assertTrue(shadowOf(camera).isReleased());
        }
        receiver.stop();
    }
}
