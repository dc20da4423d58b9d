package com.zalletia.belnenex.media;

import java.util.Comparator;

/**
 * Newest first, by the files' last-modified times.
 */
public class ItemDateComparator implements Comparator<FileItem> {
    @Override
    public int compare(FileItem a, FileItem b) {
        return Long.compare(b.getFile().lastModified(), a.getFile().lastModified());
    }
}
