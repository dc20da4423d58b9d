/*
 * Turns the phone into an air mouse. Touches on a full-screen pad go to a MouseController from
 * ServiceLocator, which starts 500 ms after onResume and stops in onPause. A sensitivity bar maps
 * its progress to a factor for the controller. A volume bar shares its level through the static
 * NewRemoteMainActivity.volume and stores it in AirMouseSettings. Back, home and keyboard buttons
 * are forwarded to the live NewRemoteMainActivity instance, if there is one. initData must run
 * before setupViews, which wires the controller into the views.
 */
package com.zalletia.belnenex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import c4.DeviceFeatures;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.tvremote.KeyboardActivity;
import com.zalletia.belnenex.tvremote.NewRemoteMainActivity;

import y3.AirMouseSettings;
import y3.MouseController;
import y3.ServiceLocator;

public class AirMouseActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private ImageButton calibrateButton;
    private TextView sensitivityText;
    private ImageButton homeButton;
    private ImageButton backButton;
    private ImageButton keyboardButton;
    private ImageView airBackButton;
    private ImageView touchPadView;
    private SeekBar volumeSeekBar;
    private SeekBar factorSeekBar;
    /**
     * Kept in step with factorSeekBar as progress / 100, and overwritten from the controller in
     * setupViews.
     */
    private float sensitivity = 0.85f;

    private AirMouseSettings airMouseSettings;
    private MouseController mouseController;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no air-mouse
     * screen exists.
     */
    public static AirMouseActivity instance;

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is posted by onResume with a 500 ms delay and starts the controller.
            // onPause drops it if still pending and stops the controller.
            if (msg.what == 1) {
                setMouseActive(true);
            }
            super.handleMessage(msg);
        }
    };

    private void calibrate() {
        mouseController.calibrate();
    }

    public static AirMouseActivity getInstance() {
        return instance;
    }

    private void setMouseActive(boolean active) {
        if (active) {
            mouseController.start();
        } else {
            mouseController.stop();
        }
    }

    @Override
    protected void bindViews() {
        sensitivityText = (TextView) findViewById(R.id.tiptext);
        calibrateButton = (ImageButton) findViewById(R.id.calibrate);
        calibrateButton.setOnClickListener(this);
        homeButton = (ImageButton) findViewById(R.id.airmouse_home);
        homeButton.setOnClickListener(this);
        backButton = (ImageButton) findViewById(R.id.airmouse_back);
        backButton.setOnClickListener(this);
        keyboardButton = (ImageButton) findViewById(R.id.airmouse_keyboard);
        keyboardButton.setOnClickListener(this);
        touchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
        airBackButton = (ImageView) this.findViewById(R.id.iv_air_back);
        airBackButton.setOnClickListener(this);
        volumeSeekBar = (SeekBar) findViewById(R.id.vol_progresss);

        // Outside the full edition the volume bar is shown without a thumb drawable.
        if(!DeviceFeatures.isFullEdition()) {
            volumeSeekBar.setThumb(null);
        }
        // The volume level is shared through NewRemoteMainActivity.volume, so both screens
        // start from the same value.
        volumeSeekBar.setProgress(NewRemoteMainActivity.volume);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        factorSeekBar = (SeekBar) findViewById(R.id.seekfactor);
        // Maps progress to a factor: a progress of 85 gives 85 * 1.0f / 100 = 0.85, which is shown
        // with two decimals after the label and passed to the controller. This listener also fires
        // for the setProgress call in setupViews, so mouseController must already be set by then.
        factorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sensitivity = (progress * 1.0f) / 100.0f;
                sensitivityText.setText(String.format("%s%.2f", getString(R.string.remote_airmouse_sensitivity), sensitivity));
                mouseController.setSensitivity(sensitivity);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_air_mouse;
    }

    @Override
    protected void initData() {
        // Fetches the shared controller and settings. The seek-bar listeners and setupViews
        // dereference both, so this has to run first.
        mouseController = ServiceLocator.getInstance(this).getMouseController();
        airMouseSettings = ServiceLocator.getInstance(this).getAirMouseSettings();
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void setupViews() {
        // The controller itself is the touch listener, so pad gestures go straight to it. The
        // pad's click reaches onClick, which has no case for it.
        touchPadView.setOnTouchListener(mouseController);
        touchPadView.setOnClickListener(this);
        sensitivity = mouseController.getSensitivity();
        sensitivityText.setText(String.format("%s%.2f", getString(R.string.remote_airmouse_sensitivity), sensitivity));
        // Reverse mapping: a factor of 0.857 gives (int) 85.7 = 85, truncated rather than rounded.
        // The listener then recomputes sensitivity as 0.85.
        factorSeekBar.setProgress((int) (sensitivity * 100));
        factorSeekBar.setThumb(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Key events reach the TV only through the remote screen's instance; when that screen
            // is gone, the press does nothing.
            case R.id.airmouse_back:
                if (null != NewRemoteMainActivity.getInstance()) {
                    NewRemoteMainActivity.getInstance().sendKey(KeyEvent.KEYCODE_BACK);
                }
                break;
            case R.id.airmouse_home:
                if (null != NewRemoteMainActivity.getInstance()) {
                    NewRemoteMainActivity.getInstance().sendKey(KeyEvent.KEYCODE_HOME);
                }
                break;
            case R.id.airmouse_keyboard:
                if (null != NewRemoteMainActivity.getInstance()) {
                    NewRemoteMainActivity.getInstance().openActivity(KeyboardActivity.class);
                }
                break;
            case R.id.calibrate:
                calibrate();
                break;
            // Finishes with result code 10 and an empty intent, which a caller that started this
            // screen for a result receives.
            case R.id.iv_air_back:
                setResult(10, new Intent());
                this.finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dropping a still-pending message 1 stops a pause right after resume from starting the
        // controller after it has been stopped.
        handler.removeMessages(1);
        setMouseActive(false);
    }

    /**
     * Fires for every change, including the setProgress calls in bindViews and onResume, so the
     * shared level and the stored setting follow the bar. The remote device itself is told only in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        NewRemoteMainActivity.volume = seekBar.getProgress();
        airMouseSettings.setVolume(seekBar.getProgress());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the shared volume so a change made on the remote screen shows here, then
        // schedules the controller start 500 ms later through message 1.
        volumeSeekBar.setProgress(NewRemoteMainActivity.volume);
        handler.sendEmptyMessageDelayed(1, 500);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final level when a drag ends. This needs NewRemoteMainActivity.getInstance()
        // to be non-null.
        NewRemoteMainActivity.getInstance().setVolume(seekBar.getProgress());
    }
}
