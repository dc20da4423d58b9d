package com.zalletia.remotedebug;

import android.app.Application;

/**
 * Base of the app's Application; it adds nothing to Android's.
 */
public class RemoteDebugApplication extends Application {
}
