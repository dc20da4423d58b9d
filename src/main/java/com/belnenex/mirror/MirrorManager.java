package com.belnenex.mirror;

import android.content.Context;
import android.media.projection.MediaProjection;

/**
 * The one place that holds the phone-to-receiver mirror's state: the MediaProjection handed over
 * below Android Q and whether the capture service runs.
 */
public class MirrorManager {
    private static final MirrorManager INSTANCE = new MirrorManager();
    private Context context;
    private MediaProjection mediaProjection;
    private volatile boolean running;

    public static MirrorManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }
}
