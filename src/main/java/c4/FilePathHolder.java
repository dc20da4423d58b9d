package c4;

import android.content.Context;

/**
 * Where picked documents are copied before they are sent.
 */
public class FilePathHolder {
    public static String path;

    public static void init(Context context) {
        path = context.getExternalFilesDir(null).getAbsolutePath();
    }
}
