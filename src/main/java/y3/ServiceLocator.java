/*
 * Lazily builds one MouseController, AirMouseSettings and DocumentViewModel on the application
 * context and returns the same holder until a different application context is seen.
 */
package y3;

import android.content.Context;

import com.zalletia.belnenex.ContextApp;

/**
 * The app's single mouse controller, air-mouse settings and document link state.
 */
public class ServiceLocator {
    private static ServiceLocator instance;
    private static Context appContext;
    private final MouseController mouseController;
    private final AirMouseSettings airMouseSettings;
    private final DocumentViewModel documentViewModel;

    private ServiceLocator(Context context) {
        mouseController = new MouseController(context);
        airMouseSettings = new AirMouseSettings(context);
        documentViewModel = new DocumentViewModel((ContextApp) context);
    }

    public static synchronized ServiceLocator getInstance(Context context) {
        // One per application; Robolectric runs each test in a new one.
        if (instance == null || appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            // Each member casts this context to ContextApp, so only the application context may be
            // passed here.
            instance = new ServiceLocator(appContext);
        }
        return instance;
    }

    public MouseController getMouseController() {
        return mouseController;
    }

    public AirMouseSettings getAirMouseSettings() {
        return airMouseSettings;
    }

    public DocumentViewModel getDocumentViewModel() {
        return documentViewModel;
    }
}
