/*
 * The shared external storage root, read once at class load.
 */
package c4;

import android.os.Environment;

public class StoragePaths {
    public static String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
