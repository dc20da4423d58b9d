/*
 * Lists documents in media_list_row rows, each with the same document icon and the file's name; no
 * thumbnail is loaded, so rows bind without Glide.
 */
package com.zalletia.belnenex.media.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.DocumentItem;

public class DocumentListAdapter extends MediaAdapter<DocumentItem> {
    public DocumentListAdapter(Context context) {
        super(context, R.layout.media_list_row);
    }

    @Override
    protected void bind(DocumentItem item, ImageView image, TextView name) {
        image.setImageResource(R.drawable.ic_media_document);
        name.setText(item.getFile().getName());
    }
}
