/*
 * Lists audio files in media_list_row rows, each with the same generic audio icon and the file's
 * name; no thumbnail is loaded, unlike the grid adapters.
 */
package com.zalletia.belnenex.media.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.AudioItem;

public class AudioListAdapter extends MediaAdapter<AudioItem> {
    public AudioListAdapter(Context context) {
        super(context, R.layout.media_list_row);
    }

    @Override
    protected void bind(AudioItem item, ImageView image, TextView name) {
        image.setImageResource(R.drawable.audio_x_generic);
        name.setText(item.getFile().getName());
    }
}
