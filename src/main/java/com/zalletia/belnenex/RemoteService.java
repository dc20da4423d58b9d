package com.zalletia.belnenex;

import android.os.Binder;
import android.os.IBinder;

/**
 * What a bound WebServer tells: the port its HTTP server listens on.
 */
public interface RemoteService {
    int getPort();

    abstract class ServiceStub extends Binder implements RemoteService {
        /**
         * The service runs in the app's own process, so its binder is the stub itself.
         */
        public static RemoteService asInterface(IBinder binder) {
            return (RemoteService) binder;
        }
    }
}
