package com.zalletia.escreen.core;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.zalletia.belnenex.FileMime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The device's storage: its roots, folder listings and the files found under the roots. Tells its
 * listener when the media store reports a change.
 */
public class ScreenManager {
    public interface ScreenListener {
        void onDataChanged();
    }

    private static ScreenManager instance;
    private final Context context;
    private ScreenListener listener;
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            if (listener != null) {
                listener.onDataChanged();
            }
        }
    };

    private ScreenManager(Context context) {
        this.context = context;
        context.getContentResolver().registerContentObserver(Uri.parse("content://" + MediaStore.AUTHORITY), true, observer);
    }

    /**
     * The one manager; a context that is a ScreenListener becomes its listener.
     */
    public static synchronized ScreenManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScreenManager(context.getApplicationContext());
        }
        if (context instanceof ScreenListener) {
            instance.listener = (ScreenListener) context;
        }
        return instance;
    }

    /**
     * The primary storage, then each removable volume (the root above its app folder
     * Android/data/...).
     */
    public ArrayList<File> getRootDirs() {
        ArrayList<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        for (File dir : context.getExternalFilesDirs(null)) {
            int end = dir == null ? -1 : dir.getPath().indexOf("/Android/data/");
            File root = end > 0 ? new File(dir.getPath().substring(0, end)) : null;
            if (root != null && !roots.contains(root)) {
                roots.add(root);
            }
        }
        return roots;
    }

    public boolean isRootDir(File dir) {
        return getRootDirs().contains(dir);
    }

    /**
     * An entry named ".#" (the way up: it lies in the folder above, or in a root itself, whose way
     * up is the list of roots), then the folder's entries by name, ignoring case.
     */
    public ArrayList<File> listFiles(File dir) {
        ArrayList<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        if (entries != null) {
            files.addAll(Arrays.asList(entries));
        }
        Collections.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        files.add(0, new File(isRootDir(dir) ? dir : dir.getParentFile(), ".#"));
        return files;
    }

    public ArrayList<File> listApks() {
        return find("application/vnd.android.package-archive");
    }

    /**
     * Every file under the roots whose MIME type (by FileMime) starts with one of the types.
     */
    public ArrayList<File> find(String... types) {
        ArrayList<File> found = new ArrayList<>();
        for (File root : getRootDirs()) {
            find(root, types, found);
        }
        return found;
    }

    private static void find(File dir, String[] types, ArrayList<File> found) {
        File[] entries = dir.listFiles();
        for (File file : entries == null ? new File[0] : entries) {
            if (file.isDirectory()) {
                find(file, types, found);
                continue;
            }
            String mime = FileMime.getMimeType(file.getPath());
            for (String type : types) {
                if (mime.startsWith(type)) {
                    found.add(file);
                    break;
                }
            }
        }
    }

    /**
     * Stops watching the media and drops the listener and the instance.
     */
    public void release() {
        context.getContentResolver().unregisterContentObserver(observer);
        listener = null;
        synchronized (ScreenManager.class) {
            instance = null;
        }
    }
}
