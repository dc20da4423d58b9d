package com.belnenex.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.zalletia.belnenex.ContextApp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the phone's frames (screen or camera) to the receiver's frame port, the control port + 2:
 * each frame is an int length, then a JPEG. Compressing and writing run on one background thread.
 */
public class FrameSender {
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "frameSender");
        thread.setDaemon(true);
        return thread;
    });
    private final ContextApp app;
    private final AtomicInteger pending = new AtomicInteger();
    private Socket socket;
    private DataOutputStream out;

    public FrameSender(Context context) {
        app = (ContextApp) context.getApplicationContext();
    }

    /**
     * True when every frame handed so far has gone; callers skip frames until then, so a slow link
     * never piles them up.
     */
    public boolean isIdle() {
        return pending.get() == 0;
    }

    /**
     * Connects on the first frame, and again on the next frame after close() or a failure.
     */
    public void send(final Bitmap frame) {
        pending.incrementAndGet();
        WRITER.execute(() -> {
            try {
                if (out == null) {
                    socket = new Socket(app.getServerIp(), app.getServerPort() + 2);
                    out = new DataOutputStream(socket.getOutputStream());
                }
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
                out.writeInt(jpeg.size());
                jpeg.writeTo(out);
                out.flush();
            } catch (IOException e) {
                Log.w("FrameSender", "frame not sent: " + e.getMessage());
                disconnect();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /**
     * Ends the link after the frames already handed, so the receiver sees the end of the stream.
     */
    public void close() {
        WRITER.execute(this::disconnect);
    }

    private void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
    }
}
