/*
 * Binds a Playlist to a RecyclerView, with the row layout chosen by the caller. Click and context
 * menu handlers are set up once per holder and report the holder's position at the moment of the
 * event. The current-track highlight is worked out when a row is bound, so a row changes highlight
 * only when it is rebound. setPlaylist rebinds every row.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track: title and description, the current track marked as
 * activated. A tap reports the row's position; a long press opens the context menu, which the
 * ContextMenuListener fills for that position, and whose items reach the activity's
 * onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, so the text and the highlight follow the new playlist.
        notifyDataSetChanged();
    }

    /** The track at the position, or null when there is none. */
    public Object getItem(int position) {
        // The range check also covers NO_POSITION (-1), which getAdapterPosition gives for a
        // holder no longer tied to a row.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows zero rows, so onBindViewHolder is never reached with a null
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Handlers are attached here, once per holder, rather than in onBindViewHolder. They look
        // up the position when they fire, so it stays correct after rows move.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is passed on as is and can be NO_POSITION (-1). getItem returns
                // null for it.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // For a missing item, setText(null) shows empty text.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The activated state marks the row whose position equals the playlist's current index.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must contain row_title and row_description. Otherwise these fields
            // are null and binding throws.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }
}
