/*
 * A FileItem of its own type, so AudioListAdapter accepts only these.
 */
package com.zalletia.belnenex.media;

import java.io.File;

public class AudioItem extends FileItem {
    public AudioItem(File file) {
        super(file);
    }
}
