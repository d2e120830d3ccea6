/*
 * Binds folder entries to rows that show their names. Each row's click starts the folder's video
 * screen, passing the folder name and the owning activity's current full-screen flag.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_BucketActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoActivity;
import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;

/**
 * One row per video folder; a tap opens that folder's videos.
 */
public class BucketAdapter extends RecyclerView.Adapter<BucketAdapter.BucketHolder> {
    public final FLOATVP_BucketActivity activity;
    /**
     * Held as Objects; each one is cast to BucketModel when bound, so any other type fails at bind
     * time.
     */
    public final ArrayList<Object> buckets;

    public BucketAdapter(FLOATVP_BucketActivity activity, ArrayList<Object> buckets) {
        this.activity = activity;
        this.buckets = buckets;
    }

    public static class BucketHolder extends RecyclerView.ViewHolder {
        public final TextView name;

        public BucketHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_bucket_name);
        }
    }

    @Override
    public BucketHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BucketHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.floatvp_item_bucket, parent, false));
    }

    @Override
    public void onBindViewHolder(BucketHolder holder, int position) {
        final BucketModel bucket = (BucketModel) buckets.get(position);
        holder.name.setText(bucket.bucketName);
        // The listener captures this bind's bucket, so a recycled row opens the folder it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FLOATVP_VideoActivity.class);
                intent.putExtra("bucketName", bucket.bucketName);
                // Reads isFullScreen when the row is tapped, not when it is bound.
                intent.putExtra("fullscreenmode", activity.isFullScreen);
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }
}
