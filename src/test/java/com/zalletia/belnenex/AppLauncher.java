/*
 * Walks the connect flow once. It binds a created WebServer into Robolectric and opens the home
 * screen, then runs the finder the home screen asks for and hands its result back. It then waits
 * for a link and a device type and draws the window into a PNG.
 */
package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.belnenex.sharp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import standin.Receiver;

/**
 * Starts the app against the receiver stand-in on 127.0.0.1:2012: the home screen's finder picks
 * the first receiver found, and the connected home screen is saved as target/home.png.
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    /**
     * Polls up to 500 times, 20 ms apart, about 10 seconds in all, and idles the main looper each
     * round; a timeout just returns, so the later steps fail instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launch() throws Exception {
        Receiver receiver = new Receiver(2012).start();
        ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
        // commit writes the discovery address before the finder starts, so it searches 127.0.0.1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", "127.0.0.1").commit();
        // Robolectric does not bind services by itself; this maps the WebServer component to the
        // binder of a created instance, so the home screen's bindService receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebServer.class),
                Robolectric.buildService(WebServer.class).create().get().onBind(null));

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On launch the home screen starts the finder for a result, and that intent is used to
        // build the real finder activity.
        IntentForResult finder = shadowOf(home).getNextStartedActivityForResult();
        FindDeviceActivity find = Robolectric.buildActivity(FindDeviceActivity.class, finder.intent).setup().get();
        ListView found = find.findViewById(R.id.lv_devices);
        await(() -> found.getCount() > 0);
        shadowOf(found).performItemClick(0);
        // The finder's result code and intent are passed back by hand, because Robolectric does
        // not route results between separately built activities.
        shadowOf(home).receiveResult(finder.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        // A device type above zero shows the receiver's answer has been read.
        await(() -> app.getSocket() != null && home.deviceType > 0);

        View screen = home.getWindow().getDecorView();
        // The decor view is drawn into a bitmap of its own size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("connected to " + app.getServerIp() + ", saved target/home.png");
        home.finish();
        receiver.stop();
    }
}
