package com.zalletia.belnenex.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.belnenex.ConnectionManager;
import com.zalletia.belnenex.ContextApp;

import r3.OnFileSendListener;
import support.auth.dialog.AuthDialog;

/**
 * Sets the screen's layout, then binds its views, loads its data and sets the views up.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * How this screen reaches the receiver; 0 until a screen sets it.
     */
    protected int connectType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        bindViews();
        initData();
        setupViews();
    }

    /**
     * The home screen's gate: with a live link and the receiver's password passed, runs
     * onSuccess.
     */
    protected void runWithCheck(int checkType, OnFileSendListener listener) {
        ContextApp app = (ContextApp) getApplication();
        ConnectionManager connectionManager = new ConnectionManager(this);
        connectionManager.setSocket(app.getSocket());
        connectionManager.setAuthCallback(() -> new AuthDialog(this).show(app.getServerIp(), listener::onSuccess));
        connectionManager.authenticate(app.getDeviceName());
    }

    protected abstract void bindViews();

    protected abstract int getLayoutResId();

    protected abstract void initData();

    protected abstract void setupViews();
}
