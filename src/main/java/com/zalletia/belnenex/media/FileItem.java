package com.zalletia.belnenex.media;

import java.io.File;

/**
 * A file found on the device's storage.
 */
public class FileItem {
    private final File file;

    public FileItem(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public String getPathName() {
        return file.getAbsolutePath();
    }
}
