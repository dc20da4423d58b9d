/*
 * Keeps air-mouse settings in the private "airmouse" preferences, which MouseController also
 * reads, and asks the linked receiver to open files through a RemoteSession built on the app.
 */
package y3;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteSession;

import java.io.File;

public class AirMouseSettings {
    private final ContextApp app;
    private final SharedPreferences prefs;

    AirMouseSettings(Context context) {
        // The cast needs the application object to be a ContextApp, and ServiceLocator passes in
        // the application context.
        app = (ContextApp) context;
        prefs = context.getSharedPreferences("airmouse", Context.MODE_PRIVATE);
    }

    public void setVolume(int volume) {
        prefs.edit().putInt("volume", volume).apply();
    }

    /**
     * Has the receiver open the file; false when no receiver is linked.
     */
    public boolean sendFile(File file) {
        if (app.getSocket() == null) {
            return false;
        }
        // A new RemoteSession is made for each call, and no session is kept.
        new RemoteSession(app).shareFile(file);
        return true;
    }
}
