/*
 * Grid cells for image folders: the picture is the first image's thumbnail, so each folder must
 * hold at least one image, and the label fills media_folder_name with the folder's name and image
 * count.
 */
package com.zalletia.belnenex.media.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.FolderItem;

public class FolderGridAdapter extends MediaAdapter<FolderItem> {
    public FolderGridAdapter(Context context) {
        super(context, R.layout.media_grid_cell);
    }

    @Override
    protected void bind(FolderItem item, ImageView image, TextView name) {
        showThumbnail(item.getImages().get(0).getFile(), image);
        name.setText(context.getString(R.string.media_folder_name, item.getFile().getName(), item.getImages().size()));
    }
}
