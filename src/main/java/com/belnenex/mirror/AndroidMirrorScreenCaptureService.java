package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.belnenex.sharp.R;

/**
 * Mirrors the phone's screen on the receiver: captures it through the MediaProjection into an
 * ImageReader and sends each image as a frame. The broadcast "com.belnenex.mirror.stopmirror"
 * stops the sending and "com.belnenex.mirror.startmirror" resumes it; the service runs, as
 * MirrorManager.isRunning tells, until it is stopped.
 */
public class AndroidMirrorScreenCaptureService extends Service {
    FrameSender sender;
    boolean sending = true;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private final BroadcastReceiver mirrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sending = "com.belnenex.mirror.startmirror".equals(intent.getAction());
            if (!sending) {
                sender.close();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sender = new FrameSender(this);
        IntentFilter filter = new IntentFilter("com.belnenex.mirror.startmirror");
        filter.addAction("com.belnenex.mirror.stopmirror");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mirrorReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mirrorReceiver, filter);
        }
        MirrorManager.getInstance().setRunning(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The service must be in the foreground before it takes the projection.
            NotificationManager notifications = getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(new NotificationChannel("mirror",
                    getString(R.string.mirror_notification_channel), NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "mirror")
                    .setSmallIcon(android.R.drawable.ic_menu_share)
                    .setContentTitle(getString(R.string.mirror_notification_title)).build());
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
        } else {
            projection = MirrorManager.getInstance().getMediaProjection();
        }
        capture();
        return START_NOT_STICKY;
    }

    private void capture() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(imageReader -> {
            Image image = imageReader.acquireLatestImage();
            if (image != null) {
                if (sending && sender.isIdle()) {
                    sender.send(toBitmap(image));
                }
                image.close();
            }
        }, null);
        // From Android 14 a projection needs a callback before it captures; when the user ends
        // the projection, the service ends.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, null);
        display = projection.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    /**
     * The image's rows may be padded past its width; the padding is cut off.
     */
    private static Bitmap toBitmap(Image image) {
        Image.Plane plane = image.getPlanes()[0];
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        return Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mirrorReceiver);
        // Nothing was captured when the service ends before its start command.
        if (display != null) {
            display.release();
            reader.close();
            projection.stop();
        }
        sender.close();
        MirrorManager.getInstance().setRunning(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
