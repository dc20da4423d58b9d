/*
 * Video cells use the media_grid_cell layout, with a thumbnail Glide draws from the video file and
 * the file's name.
 */
package com.zalletia.belnenex.media.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.VideoItem;

public class VideoListAdapter extends MediaAdapter<VideoItem> {
    public VideoListAdapter(Context context) {
        super(context, R.layout.media_grid_cell);
    }

    @Override
    protected void bind(VideoItem item, ImageView image, TextView name) {
        showThumbnail(item.getFile(), image);
        name.setText(item.getFile().getName());
    }
}
