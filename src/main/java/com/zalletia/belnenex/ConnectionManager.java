package com.zalletia.belnenex;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belnenex.sharp.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import widget.toast.util.ToastUtil;

/**
 * Holds the link to the receiver: gates actions on it, and reads what the receiver tells of
 * itself in its answer to the auth request.
 */
public class ConnectionManager {
    private static final Pattern AUTH_ANSWER = Pattern.compile("(sn=\\S+) pro=(\\d) windows=(\\d) type=(\\d+)");
    private final Activity activity;
    private Socket socket;
    private Runnable authCallback;

    public ConnectionManager(Activity activity) {
        this.activity = activity;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setAuthCallback(Runnable authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Runs the callback only while the link is up; otherwise tells the user.
     */
    public void authenticate(String deviceName) {
        if (socket == null || socket.isClosed()) {
            ToastUtil.makeText(activity, activity.getString(R.string.device_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        authCallback.run();
    }

    /**
     * Off the main thread, reads the receiver's answer to the auth request, "sn=0x… pro=0|1
     * windows=0|1 type=N", and keeps its features and its feature word (as device_sn, so the
     * next start reconnects by itself however the receiver was chosen); the device type goes to
     * the home screen.
     */
    public void start() {
        final Socket link = socket;
        new Thread(() -> {
            try {
                Matcher answer = AUTH_ANSWER.matcher(readLine(link.getInputStream()));
                if (!answer.find()) {
                    return;
                }
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putBoolean("device_feature_pro", answer.group(2).equals("1"))
                        .putBoolean("device_feature_windows", answer.group(3).equals("1"))
                        .putString("device_sn", answer.group(1)).apply();
                ((ContextApp) activity.getApplication()).setFeatureInfo(answer.group(1));
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).deviceType = Integer.parseInt(answer.group(4));
                }
            } catch (IOException e) {
                Log.w("ConnectionManager", "no auth answer: " + e.getMessage());
            }
        }, "authAnswer").start();
    }

    /**
     * Reads byte by byte, so no later answer is taken from the socket; each 500 ms read timeout
     * counts as one of a few tries.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int tries = 0; tries < 10; ) {
            try {
                int c = in.read();
                if (c < 0 || c == '\n') {
                    break;
                }
                line.append((char) c);
            } catch (SocketTimeoutException e) {
                tries++;
            }
        }
        return line.toString();
    }
}
