package com.belnenex.mirrorhd;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteSession;
import com.belnenex.mirrorhd.mirror.MirrorController;
import com.belnenex.mirrorhd.mirror.MirrorPlayer;
import com.belnenex.sharp.R;
import com.belnenex.util.MsgPassService;

/**
 * Full-screen mirror view: frames play into the SurfaceView while it exists, and a shut broadcast
 * sends the user to the home screen.
 */
public class RemoteMainHighResActivity extends AppCompatActivity implements SurfaceHolder.Callback, MirrorController.Listener {
    /**
     * Static, so it is shared by all instances; each onCreate replaces it.
     */
    private static RemoteSession tvRemoteController;
    private ImageButton finishButton;
    private MirrorController mirrorController;
    private ProgressDialog loadingDialog = null;
    private SurfaceView previewView = null;
    private BroadcastReceiver shutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.belnenex.action.shut_tv_mirror")) {
                Intent intent2 = new Intent("android.intent.action.MAIN");
                intent2.addCategory("android.intent.category.HOME");
                // Launches the home screen as a new task, then finishes this activity.
                intent2.addFlags(268435456);
                RemoteMainHighResActivity.this.startActivity(intent2);
                RemoteMainHighResActivity.this.finish();
            }
        }
    };

    private void dismissProgress() {
        ProgressDialog progressDialog = this.loadingDialog;
        // Safe to call repeatedly; the reference is cleared only when a showing dialog is
        // cancelled.
        if (progressDialog == null || !progressDialog.isShowing()) {
            return;
        }
        this.loadingDialog.cancel();
        this.loadingDialog = null;
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(3846);
    }

    private void initRemote() {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.shutReceiver, new IntentFilter("com.belnenex.action.shut_tv_mirror"));
        tvRemoteController = new RemoteSession((ContextApp) getApplication());
        tvRemoteController.setScale(1.0f, 1.0f);
        tvRemoteController.setMode(1);
    }

    private void initViews() {
        this.previewView = (SurfaceView) findViewById(R.id.belnenex_sv_preview);
        this.previewView.getHolder().addCallback(this);
        this.mirrorController = new MirrorController(getApplicationContext(), this);
        setRequestedOrientation(0);
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_remote_main_hd_finish);
        this.finishButton = imageButton;
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteMainHighResActivity.this.finish();
            }
        });
    }

    private void sendCommand(String str) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", str);
        startService(intent);
    }

    private void showProgress(int i, int i2) {
        ProgressDialog progressDialog = this.loadingDialog;
        // An open dialog only gets its message updated, so repeated calls never stack dialogs. The
        // first argument is not used.
        if (progressDialog != null && progressDialog.isShowing()) {
            this.loadingDialog.setMessage(getString(i2));
            return;
        }
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(getString(i2));
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.show();
    }

    public boolean startMirror() {
        // The command is a name and a value, each followed by CRLF, then a blank line. Always
        // returns true, because it only starts the service.
        sendCommand("TVMirrorStart\r\n1\r\n\r\n");
        return true;
    }

    public boolean stopMirror() {
        sendCommand("TVMirrorStop\r\n1\r\n\r\n");
        return true;
    }

    @Override
    public void onMirrorClosed() {
        finish();
    }

    @Override
    public void onMirrorError() {
        dismissProgress();
        finish();
    }

    @Override
    public void onMirrorStarted() {
        dismissProgress();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The player is prepared and given the surface before the start command, so the first
        // frames have a target.
        MirrorPlayer.getInstance().prepare();
        MirrorPlayer.getInstance().setSurface(surfaceHolder.getSurface());
        startMirror();
        showProgress(0, R.string.belnenex_loading_title);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops mirroring whenever the surface goes away, and surfaceCreated starts it again.
        MirrorPlayer.getInstance().release();
        MirrorPlayer.getInstance().setSurface(null);
        stopMirror();
        dismissProgress();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_remote_main_high_res);
        initViews();
        initRemote();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the shut broadcast is handled even while
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.shutReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.mirrorController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mirrorController.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // Reapplied on every focus gain, because dialogs or user gestures can bring the bars back.
        if (z) {
            hideSystemBars();
        }
    }
}
