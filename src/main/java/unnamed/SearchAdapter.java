/*
 * Lists videos in the shared row holder and filters them by name. getFilter builds the match list
 * in performFiltering, which Filter runs off the main thread, and swaps it in publishResults. A
 * tap hands the currently shown list and row to VideoAdapter.playInPopup. allItems never changes,
 * so each query filters the full list afresh.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_SearchVideoActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All videos, filtered on the name as the user types; an empty query shows them all.
 */
public class SearchAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> implements Filterable {
    public final FLOATVP_SearchVideoActivity activity;
    public final ArrayList<FLOATVP_ItemEntryNew> allItems;
    /**
     * Starts as the same list object as allItems; after filtering it is a new list holding only
     * the matches.
     */
    public ArrayList<FLOATVP_ItemEntryNew> shownItems;

    /**
     * videos holds the same models as items; the players take no full-screen flag.
     */
    public SearchAdapter(List<FLOATVP_VideoModel> videos, FLOATVP_SearchVideoActivity activity, ArrayList<FLOATVP_ItemEntryNew> items, boolean isFullScreen) {
        this.activity = activity;
        this.allItems = items;
        this.shownItems = items;
    }

    @Override
    public VideoAdapter.VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoAdapter.VideoHolder(parent);
    }

    @Override
    public void onBindViewHolder(final VideoAdapter.VideoHolder holder, int position) {
        holder.bind(shownItems.get(position).getVideo());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the filtered list, so the popup plays only the matches and the index
                // refers to that list; with one match the index is 0.
                VideoAdapter.playInPopup(activity, shownItems, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercases with Locale.ROOT on both sides so matching does not depend on the
                // device language; for example, "SECOND" matches second.mp4.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                ArrayList<FLOATVP_ItemEntryNew> matches = new ArrayList<>();
                for (FLOATVP_ItemEntryNew item : allItems) {
                    String name = item.getVideo().getName();
                    // Videos with no name appear only for an empty query.
                    if (query.isEmpty() || (name != null && name.toLowerCase(Locale.ROOT).contains(query))) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the reference rather than editing a list, so allItems stays whole for
                // the next query.
                shownItems = (ArrayList<FLOATVP_ItemEntryNew>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
