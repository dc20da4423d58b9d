/*
 * Exercises the TV remote, keyboard and air-mouse screens against a local Receiver that records
 * each command it gets as a text line. Before each test the Receiver starts, and a gyroscope and
 * an accelerometer are added to the shadow sensor manager. After each test, any air-mouse screen
 * is finished, the app's link is cleared with connect(null, null, 0) and the Receiver stops. Tests
 * link the app by opening a socket to the Receiver, drive views, sensors and keyboard packets,
 * then block in has until the expected command lines arrive.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import standin.Receiver;
import standin.Receivers;
import y3.AirMouseSettings;
import y3.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    /**
     * The Receiver for the current test, replaced in start and stopped in stop.
     */
    private Receiver r;
    /** Finished after each test, which frees the keyboard port. */
    private Activity air;
    /**
     * Registered in start so the screens find both sensors and the test can push readings to their
     * listeners.
     */
    private Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
    private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

    @Before
    public void start() throws IOException {
        r = Receivers.start();
        sensors().addSensor(gyroscope);
        sensors().addSensor(accelerometer);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    @After
    public void stop() {
        if (air != null) {
            air.finish();
        }
        // Clearing the link keeps the next test from starting still connected to a stopped
        // Receiver.
        app.connect(null, null, 0);
        r.stop();
    }

    private void link() throws IOException {
        // Hands the app an open socket to the Receiver together with its address and port.
        app.connect(new Socket("127.0.0.1", r.port), "127.0.0.1", r.port);
    }

    private void has(String... commands) throws InterruptedException {
        // Waits for each command in turn. Because contains searches the whole list, arrival order
        // is not checked, only that every command has come.
        for (String command : commands) {
            Receivers.await(command, () -> r.commands.contains(command));
        }
    }

    private static String next(Activity activity) {
        // Takes the next started activity off the shadow's queue, so repeated calls read
        // successive starts.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private void turnAndClick(View pad) throws InterruptedException {
        // 1 rad/s about z and 0.5 about x at sensitivity 0.85 move 30/15 = 2 pixels right and 1 up
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{0.5f, 0, -1}).setTimestamp(1).build());
        // Blocks until the moved pointer reaches the Receiver, so the tap below is sent only after
        // the move.
        has("MouseMove 642.00 359.00 -1");
        // A down and an up at the same point form a tap; the two commands that follow carry the
        // same position as the move.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        has("MouseMove 642.00 359.00 0", "MouseMove 642.00 359.00 1");
    }

    /** Sends once the screen's keyboard listener takes connections. */
    private void keyboardPacket(int code) throws InterruptedException {
        // Retries until sendKeyboardPacket stops throwing IOException, which happens once the
        // screen accepts the connection.
        Receivers.await("keyboard listener", () -> {
            try {
                r.sendKeyboardPacket(code);
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    private void release(SeekBar bar, int level) throws InterruptedException {
        bar.setProgress(level);
        // Calls the stop-tracking callback directly, as the end of a real drag would, then waits
        // for the matching setVolume command.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        has("MediaControl setVolume " + level);
    }

    @Test
    public void remoteSendsKeysAndVolumeAndOpensTheKeyboardAndAirMouse() throws Exception {
        link();
        NewRemoteMainActivity remote = Robolectric.buildActivity(NewRemoteMainActivity.class).setup().get();
        // The static accessor must return the very screen just built.
        assertSame(remote, NewRemoteMainActivity.getInstance());
        remote.findViewById(R.id.remote_back).performClick();
        remote.findViewById(R.id.remote_home).performClick();
        // These are Android's key codes for back and home.
        has("KEYEVENT 4", "KEYEVENT 3");
        release(remote.findViewById(R.id.remote_volume), 9);
        // Both the screen's static volume and the Receiver's record of it must equal the released
        // level.
        assertEquals(9, NewRemoteMainActivity.volume);
        assertEquals(9, r.volume);
        remote.findViewById(R.id.remote_keyboard).performClick();
        // The keyboard and air-mouse buttons only start their activities; next reads each start
        // from the queue in order.
        assertEquals(KeyboardActivity.class.getName(), next(remote));
        remote.findViewById(R.id.remote_airmouse).performClick();
        assertEquals(AirMouseActivity.class.getName(), next(remote));
    }

    @Test
    public void typedTextGoesAsKeysAndTheReceiverOpensAndClosesTheKeyboard() throws Exception {
        link();
        // A screen destroyed by a rotation frees the keyboard port for the next one.
        var rotated = Robolectric.buildActivity(AirMouseActivity.class).setup();
        // This packet only proves the first screen is listening; it is sent before that screen is
        // destroyed.
        keyboardPacket(0);
        rotated.pause().stop().destroy();
        // Binding 12305 and closing it at once throws if any socket still holds the port, so this
        // checks that the destroyed screen let it go.
        new ServerSocket(12305).close();
        air = Robolectric.buildActivity(AirMouseActivity.class).setup().get();
        // Once linked, the new air mouse sends these two commands on start.
        has("GETFBINFO 1", "MouseStart 0");
        keyboardPacket(1536);
        // The packet is handled through the main looper, so each try idles it before checking
        // whether an activity was started.
        Receivers.await("keyboard opened", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(air).peekNextStartedActivity() != null;
        });
        assertEquals(KeyboardActivity.class.getName(), next(air));
        KeyboardActivity keyboard = Robolectric.buildActivity(KeyboardActivity.class).setup().get();
        assertSame(keyboard, KeyboardActivity.instance);
        EditText input = keyboard.findViewById(R.id.keyboard_input);
        input.append("hi");
        input.getText().delete(1, 2);
        has("KEYEVENT 36", "KEYEVENT 37", "KEYEVENT 67");
        r.sendKeyboardPacket(0);
        // Idles the main looper on each try so the close is handled; once finished, the keyboard
        // must have cleared its static instance.
        Receivers.await("keyboard closed", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return keyboard.isFinishing();
        });
        assertNull(KeyboardActivity.instance);

        // Tilted after a tap on the pad, the phone sends no button.
        View pad = air.findViewById(R.id.full_touchPad_mouse);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Two accelerometer readings, x of 0 and then 1, with the same timestamp; each must
        // produce its own Accelerometer command.
        for (float x : new float[]{0, 1}) {
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{x, 0, 0}).setTimestamp(1).build());
        }
        has("Accelerometer 0.00 0.00 1", "Accelerometer 0.00 0.00 -1");
    }

    @Test
    public void launcherAirMouseConnectsToTheFoundReceiverThenMovesClicksAndSetsVolume() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN);
        air = Robolectric.buildActivity(AirMouseActivity.class, main).setup().get();
        // Started from the launcher intent, the air mouse first asks FindDeviceActivity for a
        // device, with request code 20.
        ShadowActivity.IntentForResult find = shadowOf(air).getNextStartedActivityForResult();
        assertEquals(20, find.requestCode);
        assertEquals(FindDeviceActivity.class.getName(), find.intent.getComponent().getClassName());
        // The result carries the Receiver's address under deviceIp and devicePort, and the screen
        // must connect there before its start commands arrive.
        Intent found = new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", r.port);
        shadowOf(air).receiveResult(find.intent, Activity.RESULT_OK, found);
        has("GETFBINFO 1", "MouseStart 0");
        turnAndClick(air.findViewById(R.id.full_touchPad_mouse));
        release(air.findViewById(R.id.vol_progresss), 5);

        // A second launcher-started screen whose device search is cancelled must finish itself.
        Activity cancelled = Robolectric.buildActivity(AirMouseActivity.class, main).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void otherAirMouseMovesClicksAndSendsKeysAndVolumeThroughTheRemote() throws Exception {
        link();
        Robolectric.buildActivity(NewRemoteMainActivity.class).setup();
        // Paused right after setup, so the half second of looper time that follows must leave no
        // sensor listener registered.
        Robolectric.buildActivity(com.zalletia.belnenex.activity.AirMouseActivity.class).setup().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("left at once, it starts no mouse", sensors().getListeners().isEmpty());
        // Left running for 500 ms, this screen must start the mouse.
        Activity other = Robolectric.buildActivity(com.zalletia.belnenex.activity.AirMouseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        has("MouseStart 0");
        turnAndClick(other.findViewById(R.id.full_touchPad_mouse));
        other.findViewById(R.id.airmouse_back).performClick();
        has("KEYEVENT 4");
        release(other.findViewById(R.id.vol_progresss), 6);
        assertEquals(6, NewRemoteMainActivity.volume);
        ((SeekBar) other.findViewById(R.id.seekfactor)).setProgress(50);
        // The seekfactor bar's setProgress(50) above, with no stop-tracking call, already writes
        // the preference, which reads back as 0.5.
        assertEquals(0.5f, app.getSharedPreferences("airmouse", 0).getFloat("sensitivity", 0), 0);

        AirMouseSettings settings = ServiceLocator.getInstance(app).getAirMouseSettings();
        File file = new File(app.getFilesDir(), "a.txt");
        // sendFile returns true and sends an Openfile Open command while linked, and returns false
        // once connect(null, null, 0) clears the link.
        assertTrue(settings.sendFile(file));
        Receivers.awaitCommand(r, "Openfile Open ");
        app.connect(null, null, 0);
        assertFalse(settings.sendFile(file));
    }
}
