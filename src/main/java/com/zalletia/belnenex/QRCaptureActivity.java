package com.zalletia.belnenex;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import b.e.d.n;

import com.belnenex.sharp.R;
import com.king.zxing.h;
import com.king.zxing.i;
import com.king.zxing.j;
import com.king.zxing.k;
import com.king.zxing.u.b_2;

/**
 * Screen whose layout, preview view and flash control are supplied through U, V and W below.
 */
public class QRCaptureActivity extends i implements View.OnClickListener {
    private TextView mIvFlash;
    @Override
    public int U() {
        return R.id.ivflash;
    }

    @Override
    public int V() {
        return R.layout.activity_qr_capture;
    }

    @Override
    public int W() {
        return R.id.previewView;
    }

    @Override
    public void Y() {
        // The parent setup runs first, then the object from T() is adjusted by the calls that
        // follow.
        super.Y();
        j builder = new j();
        builder.n(k.a);
        builder.p(false);
        builder.o(true);
        builder.l(0.8f);
        builder.m(false);
        h config = T();
        config.q(false);
        config.r(true);
        config.l(new b_2(this));
        config.n(false);
        config.o(true);
        config.m(45.0f);
        config.k(100.0f);
        config.e(s);
        config.p(this);
        config.j(new com.king.zxing.t.d_2(builder));
        config.i(true);

    }

    public boolean hasFlash() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }
    @Override
    public boolean n(n rawResult) {

        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivflash) {
            // Only the flash view is handled; any other click is ignored.
            g0();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIvFlash = findViewById(R.id.ivflash);
        // The flash control is hidden on devices without a camera flash. The listener below is
        // still set, but a hidden view takes no clicks.
        if(!hasFlash()){
            mIvFlash.setVisibility(View.GONE);
        }
        mIvFlash.setOnClickListener(this);
    }



}
