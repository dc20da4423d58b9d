/*
 * Binds DocumentItems to rows showing a name and a folder or document icon, and passes taps and
 * long presses to an OnFileItemListener with the row's current position. The adapter keeps its own
 * list, so later changes to the caller's list don't show here; clearItems and addItems change it
 * and refresh every row. getItem lets the listener turn a position back into an item.
 */
package o3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.sharp.R;
import com.zalletia.belnenex.media.DocumentItem;

import java.util.ArrayList;
import java.util.List;

import p3.OnFileItemListener;

/**
 * The document browser's rows: a folder or a document each, tapped or long-pressed.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.Holder> {
    private final Context context;
    private final List<DocumentItem> items;
    private OnFileItemListener listener;

    public FileAdapter(Context context, List<DocumentItem> items) {
        this.context = context;
        // Copied so the adapter owns its list.
        this.items = new ArrayList<>(items);
    }

    public void setOnItemListener(OnFileItemListener listener) {
        this.listener = listener;
    }

    public DocumentItem getItem(int position) {
        // Returns null out of range, which also covers the -1 position of a row that is being
        // removed.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<DocumentItem> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.media_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        DocumentItem item = items.get(position);
        holder.name.setText(item.getFile().getName());
        holder.image.setImageResource(item.getFile().isDirectory() ? R.drawable.ic_media_folder : R.drawable.ic_media_document);
        // The position is read at tap time rather than bind time, so it stays right after the list
        // changes; a listener must be set before any row is tapped.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(this, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(this, holder.getAdapterPosition());
            // Returning true consumes the long press so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.iv_media_image);
            name = view.findViewById(R.id.tv_media_name);
        }
    }
}
