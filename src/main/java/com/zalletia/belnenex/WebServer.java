package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import com.belnenex.sharp.R;

import fi.iki.elonen.NanoHTTPD;

/**
 * The phone's HTTP server: the receiver fetches shared and saved files from it by their
 * percent-encoded absolute path, and a browser lists the storage ("/") and its folders, each entry
 * linked by its own encoded path. It listens on ContextApp's listen port, or on any free port
 * (then kept as the listen port) when that one is taken.
 */
public class WebServer extends Service {
    private NanoHTTPD server;
    private final RemoteService.ServiceStub stub = new RemoteService.ServiceStub() {
        @Override
        public int getPort() {
            return server == null ? -1 : server.getListeningPort();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ContextApp app = (ContextApp) getApplication();
        try {
            server = start(app.getListenPort());
        } catch (IOException taken) {
            try {
                server = start(0);
                app.setListenPort(server.getListeningPort());
            } catch (IOException e) {
                Log.w("WebServer", "cannot listen: " + e.getMessage());
            }
        }
    }

    private NanoHTTPD start(int port) throws IOException {
        NanoHTTPD files = new NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession session) {
                String path = session.getUri();
                File file = path.equals("/") ? Environment.getExternalStorageDirectory() : new File(path);
                File[] entries = file.listFiles();
                if (entries != null) {
                    StringBuilder page = new StringBuilder("<html><body><h1>" + getString(R.string.app_name) + "</h1>");
                    for (File entry : entries) {
                        page.append("<a href=\"").append(FileMeta.encodePath(entry.getAbsolutePath())).append("\">")
                                .append(entry.getName()).append("</a><br>");
                    }
                    return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page.append("</body></html>").toString());
                }
                try {
                    return newFixedLengthResponse(Response.Status.OK, FileMime.getMimeType(path), new FileInputStream(file), file.length());
                } catch (FileNotFoundException e) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                }
            }
        };
        files.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return files;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            server.stop();
        }
        super.onDestroy();
    }
}
