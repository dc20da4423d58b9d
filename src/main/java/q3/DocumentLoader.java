package q3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;

import y3.AirMouseSettings;

/**
 * Sends documents to the receiver on the given executor, and tells its listener on the main
 * thread once one was sent.
 */
public class DocumentLoader {
    private final Handler mainHandler;
    private final ExecutorService executor;
    private Listener listener;

    public interface Listener {
        void onComplete();
    }

    public DocumentLoader(Context context, ExecutorService executor) {
        this.mainHandler = new Handler(context.getMainLooper());
        this.executor = executor;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void send(final File file, final AirMouseSettings transfer) {
        executor.execute(() -> {
            if (transfer.sendFile(file) && listener != null) {
                mainHandler.post(listener::onComplete);
            }
        });
    }
}
