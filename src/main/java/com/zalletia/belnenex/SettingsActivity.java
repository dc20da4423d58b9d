/*
 * Settings screen that hides its Wi-Fi and audio entries and leaves two actions: the back row and
 * back button close the screen, and the about row opens AboutActivity. Clicks are dropped when
 * ClickGuard.isFastClick() returns true.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belnenex.sharp.R;
import com.belnenex.util.ClickGuard;
import com.zalletia.belnenex.activity.AboutActivity;

public class SettingsActivity extends Activity implements OnClickListener {

    private LinearLayout wifiLayout;
    private LinearLayout aboutLayout;// 关于

    private LinearLayout backLayout;

    private ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        wifiLayout = (LinearLayout) findViewById(R.id.settings_wifi);
        // The Wi-Fi entry stays in the layout but is never shown.
        wifiLayout.setVisibility(View.GONE);
        aboutLayout = (LinearLayout) findViewById(R.id.settings_about);
        aboutLayout.setOnClickListener(this);// 关于
        backLayout = (LinearLayout) findViewById(R.id.ll_settingsback);
        backLayout.setOnClickListener(this);// 返回
        backButton = (ImageButton) findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);// 返回
        hideAudioSetting();
    }

    // 隐藏音频设置
    private void hideAudioSetting() {
        findViewById(R.id.settings_audio).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Returns before the switch, so a click that ClickGuard judges too soon after the previous
        // one does nothing.
        if (ClickGuard.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_settingsback:
            case R.id.settings_back:
                this.finish();// 返回
                break;
            case R.id.settings_about:
                Intent aboutSettings = new Intent(this, AboutActivity.class);
                // onActivityResult below only calls the superclass, so request code 11 and its
                // result are not used here.
                startActivityForResult(aboutSettings, 11);// 关于
                break;
        }

    }

    /**
     * onDestroy and onResume only call the superclass.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
