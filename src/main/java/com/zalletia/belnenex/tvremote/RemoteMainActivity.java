package com.zalletia.belnenex.tvremote;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.belnenex.mirrorhd.RemoteMainHighResActivity;
import com.belnenex.sharp.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.escreen.Paintview;

/**
 * The receiver's screen with a Paintview over it; with the pro feature, strokes drawn on it go to
 * the receiver as a pen style and touches.
 */
public class RemoteMainActivity extends RemoteMainHighResActivity {
    private static RemoteMainActivity instance;
    private RemoteSession session;
    private Paintview paintview;

    public static RemoteMainActivity getInstance() {
        return instance;
    }

    public static void setPenStyle(int color, int size) {
        instance.session.setPenStyle(color, size);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        instance = this;
        session = new RemoteSession((ContextApp) getApplication());
        paintview = new Paintview(this, null);
        // Between the mirror and the finish button, so the button still takes its taps.
        ViewGroup root = (ViewGroup) findViewById(R.id.belnenex_sv_preview).getParent();
        root.addView(paintview, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * The position goes as a share of the view's size, which the receiver scales to its screen.
     */
    public void sendTouchEvent(MotionEvent event, int width, int height) {
        session.sendTouch(event.getAction(), event.getX() / width, event.getY() / height);
    }

    /**
     * A three-finger drag wipes the drawing.
     */
    public void onThreeFingerMove() {
        paintview.clearCanvas();
    }
}
