package com.zalletia.belnenex.media;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder holding images, with the images found in it.
 */
public class FolderItem extends FileItem {
    private final List<ImageItem> images = new ArrayList<>();

    public FolderItem(File file) {
        super(file);
    }

    public List<ImageItem> getImages() {
        return images;
    }
}
