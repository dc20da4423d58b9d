/*
 * Image grid cells in the media_grid_cell layout: each loads a centre-cropped thumbnail of the
 * item's file through MediaAdapter.showThumbnail and shows the file's name.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.ImageItem;
import com.zalletia.belnenex.media.adapter.MediaAdapter;

public class ImageGridAdapter extends MediaAdapter<ImageItem> {
    public ImageGridAdapter(Context context) {
        super(context, R.layout.media_grid_cell);
    }

    @Override
    protected void bind(ImageItem item, ImageView image, TextView name) {
        showThumbnail(item.getFile(), image);
        name.setText(item.getFile().getName());
    }
}
