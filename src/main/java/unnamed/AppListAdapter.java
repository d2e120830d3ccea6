/*
 * Adapts a list of title strings to a RecyclerView grid. Each cell is the inflated item layout's
 * root TextView, bound to the title at its position.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;

/**
 * One grid cell per app title on the exit screen; the screen itself handles taps.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {
    /**
     * Used only as the inflater's context.
     */
    public final Activity activity;
    public final ArrayList<String> titles;

    public AppListAdapter(Activity activity, ArrayList<String> titles) {
        this.activity = activity;
        this.titles = titles;
    }

    public static class AppHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public AppHolder(TextView itemView) {
            super(itemView);
            title = itemView;
        }
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must itself be a TextView, since it is cast here.
        return new AppHolder((TextView) LayoutInflater.from(activity).inflate(R.layout.floatvp_item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        holder.title.setText(titles.get(position));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
