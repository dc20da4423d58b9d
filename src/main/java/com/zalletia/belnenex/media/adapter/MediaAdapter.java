package com.zalletia.belnenex.media.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.belnenex.sharp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's lists and grids: each row (R.layout.media_list_row or media_grid_cell) shows
 * an image and a name, which the kind of adapter binds.
 */
public abstract class MediaAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final int layout;
    private final List<T> items = new ArrayList<>();

    protected MediaAdapter(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    /** Shows a copy of the list. */
    public void setItems(List<? extends T> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }

    protected List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        bind(items.get(position), view.findViewById(R.id.iv_media_image), view.findViewById(R.id.tv_media_name));
        return view;
    }

    protected abstract void bind(T item, ImageView image, TextView name);

    /** Loads a picture of the file (an image, or a frame of a video) into the view. */
    protected void showThumbnail(File file, ImageView image) {
        Glide.with(context).load(file).centerCrop().into(image);
    }
}
