/*
 * A FileItem of its own type, so DocumentListAdapter accepts only these.
 */
package com.zalletia.belnenex.media;

import java.io.File;

public class DocumentItem extends FileItem {
    public DocumentItem(File file) {
        super(file);
    }
}
