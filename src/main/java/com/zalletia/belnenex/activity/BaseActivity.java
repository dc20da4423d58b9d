package com.zalletia.belnenex.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the screen's layout, then binds its views, loads its data and sets the views up.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        bindViews();
        initData();
        setupViews();
    }

    protected abstract void bindViews();

    protected abstract int getLayoutResId();

    protected abstract void initData();

    protected abstract void setupViews();
}
