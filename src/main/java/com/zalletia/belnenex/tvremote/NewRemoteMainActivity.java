/*
 * Sends each button press to the receiver through one RemoteSession, or opens the keyboard or air
 * mouse screen. The volume slider keeps its level in the static volume field, which onResume reads
 * back, so a level changed on another screen shows when this one returns. getInstance gives other
 * code the open screen's sendKey, openActivity and setVolume.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.AirMouseActivity;
import com.zalletia.belnenex.ContextApp;

/**
 * The key and mouse remote: back and home keys, the receiver's volume, and the keyboard and air
 * mouse screens.
 */
public class NewRemoteMainActivity extends Activity implements View.OnClickListener {
    /**
     * The receiver's volume as last set here or on an air mouse.
     */
    public static int volume;
    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so an older screen
     * being destroyed does not wipe a newer one; null while none is open.
     */
    private static NewRemoteMainActivity instance;
    private RemoteSession remote;
    private SeekBar volumeBar;

    public static NewRemoteMainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_remote_main);
        instance = this;
        remote = new RemoteSession((ContextApp) getApplication());
        findViewById(R.id.remote_back).setOnClickListener(this);
        findViewById(R.id.remote_home).setOnClickListener(this);
        findViewById(R.id.remote_keyboard).setOnClickListener(this);
        findViewById(R.id.remote_airmouse).setOnClickListener(this);
        volumeBar = findViewById(R.id.remote_volume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The level is sent once, when the drag ends, not on each progress step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setVolume(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the bar from the static volume, which may have changed while this screen was
        // hidden.
        volumeBar.setProgress(volume);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.remote_back:
                sendKey(KeyEvent.KEYCODE_BACK);
                break;
            case R.id.remote_home:
                sendKey(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.remote_keyboard:
                openActivity(KeyboardActivity.class);
                break;
            case R.id.remote_airmouse:
                openActivity(AirMouseActivity.class);
                break;
        }
    }

    public void sendKey(int keyCode) {
        remote.sendKey(keyCode);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void setVolume(int level) {
        // The field is updated before the send, so it holds the chosen level even if the receiver
        // never gets it.
        volume = level;
        remote.setVolume(level);
    }
}
