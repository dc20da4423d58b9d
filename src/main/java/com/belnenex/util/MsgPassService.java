package com.belnenex.util;

import android.content.Intent;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MsgPassService  extends ExecutorIntentService {
    private ContextApp contextApp;

    public MsgPassService() {
        // Commands run one at a time, in the order they came, on a low-priority thread named
        // msgPas, so their writes to the shared socket keep that order.
        super(Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setName("msgPas");
                return thread;
            }
        }));
        contextApp = (ContextApp) getApplication();
    }

    @Override
    protected void handleCommand(Intent intent) {
        String command = intent.getStringExtra("command");
        // getApplication() can return null in the constructor, before the service is attached, so
        // it is looked up again here.
        if (contextApp == null) {
            contextApp = (ContextApp) getApplication();
        }
        Socket socket = contextApp.getSocket();
        // Without a socket, the command is silently dropped.
        if (socket != null) {
            try {
                socket.getOutputStream().write(command.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
