package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;

/**
 * Runs handleCommand for each start on the given executor, and stops itself once the command of
 * its latest start has run.
 */
public abstract class ExecutorIntentService extends Service {
    private final ExecutorService executor;

    protected ExecutorIntentService(ExecutorService executor) {
        this.executor = executor;
    }

    protected abstract void handleCommand(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            try {
                handleCommand(intent);
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Commands already queued still run.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
