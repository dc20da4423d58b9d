/*
 * A FileItem of its own type, so VideoListAdapter accepts only these.
 */
package com.zalletia.belnenex.media;

import java.io.File;

public class VideoItem extends FileItem {
    public VideoItem(File file) {
        super(file);
    }
}
