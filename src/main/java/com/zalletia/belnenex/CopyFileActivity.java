/*
 * Polls copy progress on a background thread and posts each answer to the UI thread, which updates
 * the bar and text and finishes once the value reaches 100. onDestroy clears the flag that keeps
 * the thread asking.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnenex.sharp.R;

import java.io.File;
import java.net.Socket;

/**
 * Shows how far the receiver is with copying the file "saveFile" (sent by RemoteSession.saveFile),
 * asking it every half second over the app's socket, and closes at 100 %.
 */
public class CopyFileActivity extends Activity {
    private ProgressBar progressBar;
    private TextView percentView;
    /**
     * Volatile because the polling thread reads it while onDestroy writes it on the main thread.
     */
    private volatile boolean polling = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.copyfile);
        progressBar = findViewById(R.id.copy_progress);
        percentView = findViewById(R.id.copy_percent);
        String path = getIntent().getStringExtra("saveFile");
        ((TextView) findViewById(R.id.copy_name)).setText(new File(path).getName());
        final String query = "SaveProgress\r\n" + FileMeta.encodePath(path) + "\r\n\r\n";
        final ContextApp app = (ContextApp) getApplication();
        new Thread(() -> {
            int percent = 0;
            // Stops when the activity is destroyed or an answer of 100 or more arrives. A failed
            // query leaves percent unchanged, so the loop keeps asking.
            while (polling && percent < 100) {
                try {
                    Thread.sleep(500);
                    percent = queryProgress(app.getSocket(), query);
                    // The lambda needs a final copy, since percent changes on each pass.
                    final int shown = percent;
                    runOnUiThread(() -> showProgress(shown));
                } catch (Exception e) {
                    // No link or no answer this time: asks again.
                }
            }
        }, "copyProgress").start();
    }

    /**
     * The receiver answers the percent copied, e.g. "42\r\n".
     */
    private int queryProgress(Socket socket, String query) throws Exception {
        socket.getOutputStream().write(query.getBytes());
        socket.getOutputStream().flush();
        byte[] buffer = new byte[64];
        // A single read of up to 64 bytes is taken as the whole answer. If the stream has ended,
        // len is -1 and the String constructor throws, which the polling loop catches.
        int len = socket.getInputStream().read(buffer);
        return Integer.parseInt(new String(buffer, 0, len).trim());
    }

    private void showProgress(int percent) {
        progressBar.setProgress(percent);
        percentView.setText(getString(R.string.copy_percent, percent));
        if (percent >= 100) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        polling = false;
        super.onDestroy();
    }
}
