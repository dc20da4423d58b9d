package com.zalletia.belnenex.tvremote;

import android.util.Log;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.FileMeta;
import com.zalletia.belnenex.FileMime;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes remote-control commands on the app's socket to the receiver. Each command is a name line,
 * an argument line and a blank line, all ended by CRLF. Writes run in order on one background
 * thread, so callers on the main thread never block on the network.
 */
public class RemoteSession {
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "remoteSession");
        thread.setDaemon(true);
        return thread;
    });
    private final ContextApp app;

    public RemoteSession(ContextApp app) {
        this.app = app;
    }

    /**
     * Without a socket the command is dropped, as MsgPassService does.
     */
    private void send(String name, String argument) {
        final byte[] command = (name + "\r\n" + argument + "\r\n\r\n").getBytes();
        WRITER.execute(() -> {
            Socket socket = app.getSocket();
            if (socket == null) {
                return;
            }
            try {
                socket.getOutputStream().write(command);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.w("RemoteSession", "send " + name + " failed: " + e.getMessage());
            }
        });
    }

    private static String format(float value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * How the receiver scales the coordinates it gets from this phone's mirror view.
     */
    public void setScale(float scaleX, float scaleY) {
        send("SetScale", format(scaleX) + " " + format(scaleY));
    }

    public void setMode(int mode) {
        send("SetMode", String.valueOf(mode));
    }

    public void sendKey(int keyCode) {
        send("KEYEVENT", String.valueOf(keyCode));
    }

    public void setVolume(int volume) {
        send("MediaControl", "setVolume " + volume);
    }

    public void startMouse(int mode) {
        send("MouseStart", String.valueOf(mode));
    }

    public void stopMouse(int mode) {
        send("MouseStop", String.valueOf(mode));
    }

    /**
     * A cursor position on the receiver's screen; button is -1 for none, 0 for a press and 1 for
     * a release.
     */
    public void sendCursorPosition(float x, float y, int button) {
        send("MouseMove", format(x) + " " + format(y) + " " + button);
    }

    public void sendAccelerometerData(float x, float y, int button) {
        send("Accelerometer", format(x) + " " + format(y) + " " + button);
    }

    /**
     * A touch on the mirror view, as a MotionEvent action and a position in 0..1 of the view.
     */
    public void sendTouch(int action, float x, float y) {
        send("TouchEvent", action + " " + format(x) + " " + format(y));
    }

    public void setPenStyle(int color, int size) {
        send("PenStyle", String.format("%08x", color) + " " + size);
    }

    /**
     * The receiver opens the file, fetching it from the phone's web server.
     */
    public void shareFile(File file) {
        String path = file.getAbsolutePath();
        send("Openfile", "Open " + FileMeta.encodePath(path) + " " + FileMime.getMimeType(path));
    }

    /**
     * The receiver copies the file to its own storage, fetching it from the phone's web server;
     * asked "SaveProgress" with the same path, it answers how far the copy is.
     */
    public void saveFile(File file) {
        send("SaveFile", FileMeta.encodePath(file.getAbsolutePath()));
    }
}
