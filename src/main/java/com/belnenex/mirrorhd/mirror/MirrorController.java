/*
 * Pulls the receiver's screen over TCP. resume() starts a fresh socket and reader thread, and
 * pause() closes that socket. The reader plays each frame and reports a start, an end or a failure
 * through the listener. The shared socket field tells the reader whether its own socket is still
 * the current one.
 */
package com.belnenex.mirrorhd.mirror;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalletia.belnenex.ContextApp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reads the receiver's screen from its mirror port (the control port + 1), each frame an int
 * length and a JPEG, and hands the frames to MirrorPlayer. The listener is called on the main
 * thread.
 */
public class MirrorController {
    public interface Listener {
        void onMirrorStarted();

        void onMirrorClosed();

        void onMirrorError();
    }

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Socket socket;

    public MirrorController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Each call makes a new socket and thread. The field is set before the thread starts, so the
     * reader treats this socket as current until pause() or a later resume() replaces it, and only
     * then does its failure stay quiet.
     */
    public void resume() {
        final Socket current = new Socket();
        socket = current;
        new Thread(() -> read(current), "mirrorReader").start();
    }

    /**
     * Clearing the field before closing means the reader's blocked read fails with its socket no
     * longer current, so it returns without calling the listener.
     */
    public void pause() {
        Socket current = socket;
        socket = null;
        try {
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void read(Socket current) {
        ContextApp app = (ContextApp) context.getApplicationContext();
        try {
            current.connect(new InetSocketAddress(app.getServerIp(), app.getServerPort() + 1));
            DataInputStream in = new DataInputStream(current.getInputStream());
            // Loops until a read throws. first is true only on the first pass, so onMirrorStarted
            // is posted once, after the first frame has been handed to the player.
            for (boolean first = true; ; first = false) {
                // The length prefix sizes the buffer. readInt or readFully throws EOFException if
                // the stream ends, whether between frames or in the middle of one.
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                MirrorPlayer.getInstance().play(frame);
                if (first) {
                    mainHandler.post(listener::onMirrorStarted);
                }
            }
        } catch (IOException e) {
            // A socket that pause() closed ends quietly.
            if (socket != current) {
                return;
            }
            if (e instanceof EOFException) {
                // The receiver ended the stream: it shut the mirror.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.belnenex.action.shut_tv_mirror"));
                mainHandler.post(listener::onMirrorClosed);
            } else {
                mainHandler.post(listener::onMirrorError);
            }
        }
    }
}
