/*
 * Exercises ContextApp and the services it drives. onCreate reads the camera and ChromeOS
 * features, and connect stores the address, tunes the socket and starts the heartbeat. reconnect
 * replaces the socket, and the feature-word parser sets two checks. MsgPassService sends over the
 * app's socket, and the heartbeat replaces a dead link. Each test gets a new Receiver, and
 * tearDown drops the link before stopping it.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import com.belnenex.util.MsgPassService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class ContextAppTest {
    private ContextApp app;
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        receiver = Receivers.start();
    }

    @After
    public void tearDown() {
        app.connect(null, null, 0);
        receiver.stop();
    }

    @Test
    public void startReadsTheDeviceFeatures() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The ChromeOS check follows this package manager feature, which is set to false here.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", false);
        // Robolectric already created the application before the test, so onCreate is called again
        // after the features are set.
        app.onCreate();
        assertTrue(DeviceCapability.isCameraAvailable());
        assertFalse(DeviceCapability.isChromeOS());
    }

    @Test
    public void connectStoresTunesAndStartsTheHeartbeatUntilTheLinkIsDropped() throws Exception {
        Socket socket = new Socket("127.0.0.1", receiver.port);
        app.connect(socket, "127.0.0.1", receiver.port);
        // The address and port are kept in the private "settings" preferences.
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", settings.getString("server_ip", null));
        assertEquals(receiver.port, settings.getInt("server_port", 0));
        // connect turns off Nagle's algorithm and sets a 500 ms read timeout on the socket it is
        // given.
        assertTrue(socket.getTcpNoDelay());
        assertEquals(500, socket.getSoTimeout());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());

        Socket next = new Socket("127.0.0.1", receiver.port);
        // reconnect closes the old socket, and the port stays the one given to connect.
        app.reconnect(next);
        assertTrue("the replaced socket is closed", socket.isClosed());
        assertEquals(receiver.port, app.getServerPort());

        // Passing null, null and 0 drops the link and also stops the heartbeat service.
        app.connect(null, null, 0);
        assertNull(app.getSocket());
        assertEquals(HeartBeatServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void featureWordRules() {
        // 0x200000 alone turns high resolution on but leaves the flags off.
        app.setFeatureInfo("sn=0x200000");
        assertTrue(DeviceCapability.supportsHighRes());
        assertFalse(ContextApp.hasFeatureFlags());
        // The word still parses with bit 31 set, so both checks pass; 0x500 then turns high
        // resolution off with the flags on, and 0x400 alone turns the flags off.
        app.setFeatureInfo("sn=0x80200500");
        assertTrue("the top bit set", DeviceCapability.supportsHighRes() && ContextApp.hasFeatureFlags());
        app.setFeatureInfo("sn=0x500");
        assertFalse(DeviceCapability.supportsHighRes());
        assertTrue(ContextApp.hasFeatureFlags());
        app.setFeatureInfo("sn=0x400");
        assertFalse(ContextApp.hasFeatureFlags());
        app.setFeatureInfo("no word");
        assertFalse("no match keeps the last setting", DeviceCapability.supportsHighRes());
    }

    @Test
    public void msgPassServiceDeliversACommandOverTheAppsSocket() throws Exception {
        app.connect(new Socket("127.0.0.1", receiver.port), "127.0.0.1", receiver.port);
        // The command is CRLF-separated lines ending in a blank line, and awaitCommand returns it
        // as "KEYEVENT 4".
        Intent intent = new Intent(app, MsgPassService.class).putExtra("command", "KEYEVENT\r\n4\r\n\r\n");
        Robolectric.buildService(MsgPassService.class, intent).create().startCommand(0, 1);
        assertEquals("KEYEVENT 4", Receivers.awaitCommand(receiver, "KEYEVENT"));
    }

    @Test
    public void heartbeatReconnectsWhenTheLinkIsDead() throws Exception {
        Socket socket = new Socket("127.0.0.1", receiver.port);
        app.connect(socket, "127.0.0.1", receiver.port);
        // The heartbeat is started before the socket is closed, so it finds the link dead and
        // links to the stored address again.
        Robolectric.buildService(HeartBeatServer.class).create().startCommand(0, 1);
        socket.close();
        // Passes once the app holds a different, non-null socket; the checks below require it to
        // be open and on the receiver's port.
        Receivers.await("a new link", () -> app.getSocket() != socket && app.getSocket() != null);
        assertFalse(app.getSocket().isClosed());
        assertEquals(receiver.port, app.getSocket().getPort());
    }
}
