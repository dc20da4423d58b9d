/*
 * Lists one folder in the background, keeping subfolders and files whose MIME type, taken by
 * FileMime from the name, starts with a MediaViewModel.DOCUMENT_TYPES prefix. The result goes to
 * the listener on the main thread in onPostExecute, in the order listFiles returned, unsorted.
 */
package r3;

import android.os.AsyncTask;

import com.zalletia.belnenex.FileMime;
import com.zalletia.belnenex.media.DocumentItem;
import com.zalletia.belnenex.viewmodel.MediaViewModel;

import java.io.File;
import java.util.ArrayList;

import p3.OnDocumentLoadedListener;

/**
 * Lists a folder's subfolders and documents, off the main thread.
 */
public class DocumentLoadTask extends AsyncTask<Void, Void, ArrayList<DocumentItem>> {
    private final String path;
    private final OnDocumentLoadedListener<ArrayList<DocumentItem>> listener;

    public DocumentLoadTask(String path, OnDocumentLoadedListener<ArrayList<DocumentItem>> listener) {
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected ArrayList<DocumentItem> doInBackground(Void... voids) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            // null when the path is not a readable folder, and the listener receives that null.
            return null;
        }
        ArrayList<DocumentItem> items = new ArrayList<>();
        for (File file : files) {
            // Folders are kept whatever they hold, so the browser can walk into them.
            if (file.isDirectory() || isDocument(file)) {
                items.add(new DocumentItem(file));
            }
        }
        return items;
    }

    private static boolean isDocument(File file) {
        String mime = FileMime.getMimeType(file.getName());
        for (String type : MediaViewModel.DOCUMENT_TYPES) {
            // A prefix match, so "application/vnd.ms-" covers every type that starts with it.
            if (mime.startsWith(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPostExecute(ArrayList<DocumentItem> result) {
        listener.onLoaded(result);
    }
}
