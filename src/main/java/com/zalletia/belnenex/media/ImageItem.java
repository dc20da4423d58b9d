/*
 * A FileItem of its own type; FolderItem and ImageGridAdapter hold these.
 */
package com.zalletia.belnenex.media;

import java.io.File;

public class ImageItem extends FileItem {
    public ImageItem(File file) {
        super(file);
    }
}
