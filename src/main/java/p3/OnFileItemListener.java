package p3;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row callbacks that carry the adapter as well as the position, so one listener can serve several
 * adapters.
 */
public interface OnFileItemListener {
    void onItemClick(RecyclerView.Adapter adapter, int pos);

    void onItemLongClick(RecyclerView.Adapter adapter, int pos);
}
