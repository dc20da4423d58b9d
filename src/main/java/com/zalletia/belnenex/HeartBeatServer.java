package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs while ContextApp holds a socket to the receiver: it writes a heartbeat command on it every
 * few seconds, and when the write fails or the socket was closed, it opens a new link to the same
 * address and port and hands it to ContextApp.reconnect.
 */
public class HeartBeatServer extends Service {
    private static final long INTERVAL_MS = 2000;
    private static final byte[] BEAT = "heartbeat\r\n1\r\n\r\n".getBytes();
    private Thread beatThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (beatThread == null) {
            beatThread = new Thread(this::beatLoop, "heartbeat");
            beatThread.start();
        }
        return START_STICKY;
    }

    private void beatLoop() {
        ContextApp app = (ContextApp) getApplication();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            Socket socket = app.getSocket();
            if (socket == null) {
                continue;
            }
            try {
                if (socket.isClosed()) {
                    throw new IOException("socket closed");
                }
                socket.getOutputStream().write(BEAT);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                Log.w("HeartBeat", "link lost: " + e.getMessage());
                reconnect(app);
            }
        }
    }

    private void reconnect(ContextApp app) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(app.getServerIp(), app.getServerPort()), 1000);
            app.reconnect(socket);
        } catch (IOException | IllegalArgumentException e) {
            Log.w("HeartBeat", "reconnect failed: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (beatThread != null) {
            beatThread.interrupt();
            beatThread = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
