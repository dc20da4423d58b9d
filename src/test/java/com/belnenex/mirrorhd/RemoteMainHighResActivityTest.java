/*
 * Drives the mirror screens against a local Receiver. On the high-resolution screen, frames are
 * drawn to a counting Surface until the receiver shuts the mirror, and a destroyed surface stops
 * the mirror. A failed link finishes that screen without opening home. The standard remote screen
 * sends a pen style and scaled touches, and the drawing view keeps each stroke's colour. setUp
 * links the app to the receiver before each test, and tearDown drops the link before stopping the
 * receiver.
 */
package com.belnenex.mirrorhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belnenex.mirrorhd.mirror.MirrorPlayer;
import com.belnenex.sharp.R;
import com.belnenex.util.MsgPassService;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.zalletia.escreen.Paintview;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import standin.Receiver;
import standin.Receivers;

@RunWith(RobolectricTestRunner.class)
public class RemoteMainHighResActivityTest {
    private ContextApp app;
    private Receiver receiver;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        receiver = Receivers.start();
        // A real open socket is given, so commands sent through MsgPassService reach the receiver.
        app.connect(new Socket("127.0.0.1", receiver.port), "127.0.0.1", receiver.port);
    }

    @After
    public void tearDown() {
        // Clears the app's link so that the next test starts unlinked.
        app.connect(null, null, 0);
        receiver.stop();
    }

    /**
     * Robolectric only records startService calls. This loop takes each recorded intent until none
     * is left, runs the MsgPassService ones through a built service so their commands are sent,
     * and drops the others.
     */
    private void runCommands() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(MsgPassService.class.getName())) {
                Robolectric.buildService(MsgPassService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiversScreenIsDrawnUntilTheReceiverShutsIt() throws Exception {
        ActivityController<RemoteMainHighResActivity> controller = Robolectric.buildActivity(RemoteMainHighResActivity.class).setup();
        RemoteMainHighResActivity activity = controller.get();
        SurfaceView view = activity.findViewById(R.id.belnenex_sv_preview);
        // Called by hand so the screen goes through its surface-created path; the loading dialog
        // must be showing after it.
        activity.surfaceCreated(view.getHolder());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AtomicInteger drawn = new AtomicInteger();
        // Each lock gives a fresh 64x36 bitmap and each post adds one, so drawn counts the frames
        // the player rendered.
        MirrorPlayer.getInstance().setSurface(new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                drawn.incrementAndGet();
            }
        });
        runCommands();
        // The mirror start command travels through MsgPassService, so it is only sent once
        // runCommands has run.
        Receivers.awaitCommand(receiver, "TVMirrorStart");
        Receivers.await("frames drawn", () -> drawn.get() >= 3);
        // The dialog is dismissed through the main looper, so the looper is idled before the
        // check.
        idle();
        assertFalse("the loading dialog goes at the first frame", ShadowDialog.getLatestDialog().isShowing());

        controller.pause();
        idle();
        // A pause must not finish the screen; after resume, the wait needs two more frames past
        // the count taken here.
        assertFalse("pausing is no failure", activity.isFinishing());
        int before = drawn.get();
        controller.resume();
        Receivers.await("frames after resume", () -> drawn.get() >= before + 2);

        // After shut, the screen must finish and start an activity with the home category.
        receiver.shut();
        Receivers.await("the screen finishing", () -> {
            // Idling inside the poll lets the posted finish run between checks.
            idle();
            return activity.isFinishing();
        });
        assertTrue("the shut broadcast opens home", shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The receiver must have sent at least as many frames as the player drew.
        assertTrue(receiver.framesSent.get() >= drawn.get());
    }

    @Test
    public void surfaceGoneStopsTheMirrorAndAFailedLinkFinishes() throws Exception {
        ActivityController<RemoteMainHighResActivity> controller = Robolectric.buildActivity(RemoteMainHighResActivity.class).setup();
        // The surface is destroyed by hand after the pause; the stop command is again delivered
        // through runCommands.
        controller.pause();
        controller.get().surfaceDestroyed(null);
        runCommands();
        Receivers.awaitCommand(receiver, "TVMirrorStop");

        // The receiver is stopped and only its address is stored, with no socket, so the next
        // screen's link attempt fails.
        receiver.stop();
        app.connect(null, "127.0.0.1", receiver.port);
        RemoteMainHighResActivity failing = Robolectric.buildActivity(RemoteMainHighResActivity.class).setup().get();
        Receivers.await("the failure finishing the screen", () -> {
            idle();
            return failing.isFinishing();
        });
        // No started activity shows that the failure ended the screen, not a shut broadcast.
        assertNull("no shut broadcast, the failure finished it", shadowOf(failing).getNextStartedActivity());
    }

    @Test
    public void drawingOnTheMirrorSendsPenAndScaledTouches() throws Exception {
        // commit writes the pro flag before the remote screen is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("device_feature_pro", true).commit();
        ActivityController<RemoteMainActivity> controller = Robolectric.buildActivity(RemoteMainActivity.class).setup();
        RemoteMainActivity activity = controller.get();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.belnenex_sv_preview).getParent();
        // Gives the second child of the preview's parent a 200x100 size, so the down at (50, 25)
        // is a quarter of each side, which is sent as 0.25 0.25.
        root.getChildAt(1).layout(0, 0, 200, 100);
        root.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 25, 0));
        // The first touch sends the pen style before the touch itself.
        assertEquals("PenStyle ffc43f15 4", Receivers.awaitCommand(receiver, "PenStyle"));
        assertEquals("TouchEvent 0 0.25 0.25", Receivers.awaitCommand(receiver, "TouchEvent"));
        controller.pause();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFinishedStrokeKeepsItsColourWhenThePenChanges() {
        // NATIVE graphics mode is needed so the drawn pixels can be read back from the bitmap.
        Paintview view = new Paintview(app, null);
        view.layout(0, 0, 100, 100);
        // Draws strokes at y 10 and y 80 and turns the pen blue after each, so the first stroke is
        // drawn in the default black and the second in blue.
        for (int y : new int[]{10, 80}) {
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 50, y, 0));
            view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 90, y, 0));
            view.setPenColor(Color.BLUE);
        }
        Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // Black at y 10 shows the first stroke was not recoloured when the pen changed.
        assertEquals(Color.BLACK, shown.getPixel(50, 10));
        assertEquals(Color.BLUE, shown.getPixel(50, 80));
    }
}
