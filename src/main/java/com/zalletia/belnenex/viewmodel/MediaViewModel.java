/*
 * Scans the storage roots for images, audio, video and documents and publishes each kind as a
 * LiveData list sorted with ItemDateComparator. Each load call starts its own background thread
 * through load, which asks ScreenManager.find for files by MIME prefix, wraps each file in an
 * item, drops nulls, sorts the items and posts the list. Images are grouped into one FolderItem
 * per parent directory. A second call for the same kind runs a second scan, and whichever finishes
 * last replaces the posted list.
 */
package com.zalletia.belnenex.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalletia.belnenex.media.AudioItem;
import com.zalletia.belnenex.media.DocumentItem;
import com.zalletia.belnenex.media.FileItem;
import com.zalletia.belnenex.media.FolderItem;
import com.zalletia.belnenex.media.ImageItem;
import com.zalletia.belnenex.media.ItemDateComparator;
import com.zalletia.belnenex.media.VideoItem;
import com.zalletia.escreen.core.ScreenManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media found under the storage roots, by kind (FileMime's type of each file), newest first.
 * Each load scans on its own background thread and posts the whole list.
 */
public class MediaViewModel extends AndroidViewModel {
    /**
     * The MIME type prefixes of documents: PDF, Word, Excel, PowerPoint and plain text.
     */
    public static final String[] DOCUMENT_TYPES = {"application/pdf", "application/msword", "application/vnd.ms-",
            "application/vnd.openxmlformats-officedocument", "text/plain"};
    private final MutableLiveData<List<FolderItem>> folders = new MutableLiveData<>();
    private final MutableLiveData<List<AudioItem>> audios = new MutableLiveData<>();
    private final MutableLiveData<List<VideoItem>> videos = new MutableLiveData<>();
    private final MutableLiveData<List<DocumentItem>> documents = new MutableLiveData<>();

    public MediaViewModel(Application application) {
        super(application);
    }

    public LiveData<List<FolderItem>> getFolders() {
        return folders;
    }

    public LiveData<List<AudioItem>> getAudios() {
        return audios;
    }

    public LiveData<List<VideoItem>> getVideos() {
        return videos;
    }

    public LiveData<List<DocumentItem>> getDocuments() {
        return documents;
    }

    /**
     * Each folder that holds images, with its images.
     */
    public void loadFolders() {
        // A fresh map for each call, used only by that call's scan thread, so repeated calls never
        // share folders.
        Map<File, FolderItem> byDir = new HashMap<>();
        load(folders, file -> {
            FolderItem folder = byDir.get(file.getParentFile());
            boolean first = folder == null;
            if (first) {
                folder = new FolderItem(file.getParentFile());
                byDir.put(folder.getFile(), folder);
            }
            folder.getImages().add(new ImageItem(file));
            // Only a folder's first image yields the folder; later images return null so load
            // skips them, leaving one FolderItem per directory whose image list keeps growing.
            return first ? folder : null;
        }, "image/");
    }

    public void loadAudios() {
        load(audios, AudioItem::new, "audio/");
    }

    public void loadVideos() {
        load(videos, VideoItem::new, "video/");
    }

    public void loadDocuments() {
        load(documents, DocumentItem::new, DOCUMENT_TYPES);
    }

    /**
     * Makes an item of each file of the types (null: none) and posts them.
     */
    private <T extends FileItem> void load(MutableLiveData<List<T>> data, Function<File, T> make, String... types) {
        // A new thread per call rather than a pool; postValue is needed because this is not the
        // main thread.
        new Thread(() -> {
            List<T> items = new ArrayList<>();
            // find walks every root recursively; with DOCUMENT_TYPES a file matches if any one of
            // the prefixes fits.
            for (File file : ScreenManager.getInstance(getApplication()).find(types)) {
                T item = make.apply(file);
                if (item != null) {
                    items.add(item);
                }
            }
            Collections.sort(items, new ItemDateComparator());
            // postValue delivers on the main thread; if two posts arrive before it runs, observers
            // see only the later list.
            data.postValue(items);
        }).start();
    }
}
