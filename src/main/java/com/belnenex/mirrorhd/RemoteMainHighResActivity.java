/*
 * Shows a TV's screen mirrored full-screen in landscape on a SurfaceView. When the surface is
 * created, the shared MirrorPlayer is prepared and given the surface, a start command goes to
 * MsgPassService, and a loading dialog stays up until the MirrorController listener reports the
 * mirror has started. Errors and closes finish the activity. When the surface is destroyed, the
 * player is released and a stop command is sent. A local shut broadcast sends the user home; its
 * receiver lives from onCreate to onDestroy.
 */
package com.belnenex.mirrorhd;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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

public class RemoteMainHighResActivity extends AppCompatActivity implements SurfaceHolder.Callback, MirrorController.Listener {
    /**
     * Static, so one session is shared by every instance of this activity, and each onCreate
     * replaces it with a new one.
     */
    private static RemoteSession tvRemoteController;
    private ImageButton finishButton;
    private MirrorController mirrorController;
    private ProgressDialog loadingDialog = null;
    private SurfaceView previewView = null;
    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this app's process
     * reach it.
     */
    private BroadcastReceiver shutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the launcher as a new task and then finishes, so the mirror screen closes and
            // the home screen comes to the front.
            if (TextUtils.equals(intent.getAction(), "com.belnenex.action.shut_tv_mirror")) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                RemoteMainHighResActivity.this.startActivity(homeIntent);
                RemoteMainHighResActivity.this.finish();
            }
        }
    };

    private void dismissProgress() {
        // Only a dialog that is showing gets cancelled and cleared; one that exists but is hidden
        // keeps its reference.
        if (this.loadingDialog == null || !this.loadingDialog.isShowing()) {
            return;
        }
        this.loadingDialog.cancel();
        this.loadingDialog = null;
    }

    private void hideSystemBars() {
        // Hides the status and navigation bars. onWindowFocusChanged reapplies this each time
        // focus returns, because the bars can come back while focus is away.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void initRemote() {
        LocalBroadcastManager.getInstance(this).registerReceiver(this.shutReceiver, new IntentFilter("com.belnenex.action.shut_tv_mirror"));
        tvRemoteController = new RemoteSession((ContextApp) getApplication());
        tvRemoteController.setScale(1.0f, 1.0f);
        tvRemoteController.setMode(1);
    }

    private void initViews() {
        this.previewView = (SurfaceView) findViewById(R.id.belnenex_sv_preview);
        // With this callback, mirroring starts in surfaceCreated only once the surface actually
        // exists.
        this.previewView.getHolder().addCallback(this);
        this.mirrorController = new MirrorController(getApplicationContext(), this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.finishButton = (ImageButton) findViewById(R.id.btn_remote_main_hd_finish);
        this.finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteMainHighResActivity.this.finish();
            }
        });
    }

    private void sendCommand(String command) {
        // The command travels as the "command" extra of a startService call, one call per command.
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", command);
        startService(intent);
    }

    private void showProgress(int unused, int messageId) {
        // A dialog that is already visible only gets its message swapped, so repeated calls never
        // stack dialogs.
        if (this.loadingDialog != null && this.loadingDialog.isShowing()) {
            this.loadingDialog.setMessage(getString(messageId));
            return;
        }
        this.loadingDialog = new ProgressDialog(this);
        this.loadingDialog.setMessage(getString(messageId));
        // Touches outside cannot dismiss it; it is closed by dismissProgress when the mirror
        // starts, fails, or its surface goes away.
        this.loadingDialog.setCanceledOnTouchOutside(false);
        this.loadingDialog.show();
    }

    /**
     * Returns true as soon as the command is sent; the real outcome arrives later through
     * onMirrorStarted or onMirrorError.
     */
    public boolean startMirror() {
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
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The player is prepared and given the surface before the start command, so frames have
        // somewhere to render.
        MirrorPlayer.getInstance().prepare();
        MirrorPlayer.getInstance().setSurface(surfaceHolder.getSurface());
        startMirror();
        showProgress(0, R.string.belnenex_loading_title);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Once this callback returns the surface is no longer valid, so the player is released and
        // detached first.
        MirrorPlayer.getInstance().release();
        MirrorPlayer.getInstance().setSurface(null);
        stopMirror();
        dismissProgress();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_remote_main_high_res);
        initViews();
        initRemote();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.shutReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller follows the activity's pause and resume.
        this.mirrorController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mirrorController.resume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemBars();
        }
    }
}
