package com.belnenex.mirrorhd.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

/**
 * Draws the receiver's JPEG frames onto the mirror surface, scaled to fill it.
 */
public class MirrorPlayer {
    private static final MirrorPlayer INSTANCE = new MirrorPlayer();
    private Surface surface;
    private boolean prepared;

    public static MirrorPlayer getInstance() {
        return INSTANCE;
    }

    /**
     * Frames are drawn only between prepare() and release().
     */
    public synchronized void prepare() {
        prepared = true;
    }

    public synchronized void release() {
        prepared = false;
    }

    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Runs on the reading thread; being synchronized, it never draws on a surface while the screen
     * takes it away.
     */
    synchronized void play(byte[] jpeg) {
        if (!prepared || surface == null) {
            return;
        }
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawBitmap(frame, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
        frame.recycle();
    }
}
