/*
 * Checks both outcomes of ConnectionManager. With no socket or a closed one, authenticate runs no
 * callback and toasts that no device is connected. With a live link, start reads the receiver's
 * answer and stores the pro and windows flags, the device type and the feature word.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnenex.sharp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ConnectionManager manager = new ConnectionManager(activity);
    private Receiver receiver;

    @After
    public void tearDown() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    @Test
    public void withoutALiveLinkNothingRunsAndTheUserIsTold() throws Exception {
        boolean[] ran = {false};
        manager.setAuthCallback(() -> ran[0] = true);
        // A socket closed before it ever connected, tried after null as the second dead link.
        Socket closed = new Socket();
        closed.close();
        for (Socket link : new Socket[]{null, closed}) {
            // Reset on each round so the checked toast comes from this attempt.
            ShadowToast.reset();
            manager.setSocket(link);
            manager.authenticate("onelong");
            assertFalse(ran[0]);
            assertEquals(activity.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void startKeepsWhatTheReceiverTellsInItsAuthAnswer() throws Exception {
        // The receiver is set to answer with this feature word, pro on, windows off and device
        // type 3, as the checks below expect.
        receiver = Receivers.start().features("sn=0x200500", true, false, 3);
        Socket socket = new Socket("127.0.0.1", receiver.port);
        // A 500 ms read timeout keeps reads on this socket from blocking the test.
        socket.setSoTimeout(500);
        // The test writes the auth request itself, as CRLF-ended lines closed by a blank line.
        socket.getOutputStream().write("auth\r\n/sdcard 8888 onelong\r\n\r\n".getBytes());
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectionManager manager = new ConnectionManager(home);
        manager.setSocket(socket);
        manager.start();
        // The device type reaches the home screen after a delay, so it is polled before the stored
        // flags are checked.
        Receivers.await("the device type", () -> home.deviceType == 3);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("device_feature_pro", false));
        assertFalse(prefs.getBoolean("device_feature_windows", true));
        assertTrue("bit 21 of sn=0x200500", DeviceCapability.supportsHighRes());
        assertTrue("bits 10 and 8", ContextApp.hasFeatureFlags());
        socket.close();
    }
}
