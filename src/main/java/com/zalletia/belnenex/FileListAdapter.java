/*
 * Feeds File items into MediaAdapter, which supplies the row layout and calls bind for each row
 * with its icon and name views.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.adapter.MediaAdapter;

import java.io.File;
import java.util.List;

/**
 * A folder's listing; its ".#" entry (the way up) reads "..".
 */
public class FileListAdapter extends MediaAdapter<File> {
    public FileListAdapter(Context context) {
        super(context, R.layout.media_list_row);
    }

    public void setFiles(List<File> files) {
        setItems(files);
    }

    public List<File> getFiles() {
        return getItems();
    }

    @Override
    protected void bind(File file, ImageView image, TextView name) {
        // isDirectory checks this phone's file system, so a path that does not exist here shows
        // the file icon.
        image.setImageResource(file.isDirectory() ? R.drawable.ic_media_folder : R.drawable.ic_media_file);
        name.setText(file.getName().equals(".#") ? ".." : file.getName());
    }
}
