package com.zalletia.belnenex.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies picked content into the app's external files folder, so it can be shared by path.
 */
public class ImageSaver {
    public interface SaveCallback {
        void onError(Exception error);

        void onSaved(File file);
    }

    /**
     * Copies on a background thread and calls back on the main thread. The copy keeps the
     * content's display name (the Uri's last segment where the provider gives none).
     */
    public static void save(Context context, Uri uri, SaveCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String name = uri.getLastPathSegment();
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            }
            File file = new File(context.getExternalFilesDir(null), name);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
                return;
            }
            main.post(() -> callback.onSaved(file));
        }).start();
    }
}
