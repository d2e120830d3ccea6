/*
 * Binds a folder's video entries to rows showing name and formatted duration, and starts a popup
 * player service when a row is tapped. SearchAdapter shares playInPopup, which picks the player
 * class, stores the list and index in PlayerDefaults, and starts the service. On API 26 and above
 * it starts the service as a foreground service. Because PlayerDefaults keeps these in static
 * fields, a later tap overwrites the earlier selection.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoActivity;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_VideoModel;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer1;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer2;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayer3;
import com.EvlaZa.FloatingVideoPlayer.FLOATVP_videoPlayerWindows.FLOATVP_VideoPlayerMain;
import com.EvlaZa.FloatingVideoPlayer.R;

import java.util.ArrayList;

/**
 * The videos of one folder; a tap plays the list from that row in a popup. SearchAdapter uses the
 * same rows and the same tap.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {
    public final FLOATVP_VideoActivity activity;
    /**
     * Held as Objects and cast to FLOATVP_ItemEntryNew on bind and on tap.
     */
    public final ArrayList<Object> videos;

    /**
     * The players take no full-screen flag.
     */
    public VideoAdapter(FLOATVP_VideoActivity activity, ArrayList<Object> videos, boolean isFullScreen) {
        this.activity = activity;
        this.videos = videos;
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView duration;

        /**
         * Inflates its own row, so both adapters create holders the same way.
         */
        public VideoHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.floatvp_item_video, parent, false));
            name = itemView.findViewById(R.id.txt_video_name);
            duration = itemView.findViewById(R.id.txt_video_duration);
        }

        public void bind(FLOATVP_VideoModel video) {
            name.setText(video.getName());
            // A duration string that is null or not a number shows as 0:00; for example, "65000"
            // shows as 1:05.
            long millis = 0;
            try {
                millis = Long.parseLong(video.getDuration());
            } catch (NumberFormatException ignored) {
            }
            duration.setText(new TimeFormatter().formatTime(millis));
        }
    }

    /**
     * Starts FLOATVP_VideoPlayerMain, or with multiple players on the first of the three players
     * that is not playing; with all three in use only a toast is shown.
     */
    public static void playInPopup(Context context, ArrayList<FLOATVP_ItemEntryNew> list, int position) {
        Class<?> player = FLOATVP_VideoPlayerMain.class;
        // A player counts as free while its path field is null. The checks run in order 1, 2, 3,
        // so the lowest-numbered free player is taken.
        if (PreferenceStore.getInstance(context).isMultiplePlayersEnabled()) {
            if (FLOATVP_VideoPlayer1.videoPath == null) {
                player = FLOATVP_VideoPlayer1.class;
            } else if (FLOATVP_VideoPlayer2.currentVideoPath == null) {
                player = FLOATVP_VideoPlayer2.class;
            } else if (FLOATVP_VideoPlayer3.currentPath == null) {
                player = FLOATVP_VideoPlayer3.class;
            } else {
                Toast.makeText(context, "At most 3 video players can play at once", Toast.LENGTH_SHORT).show();
                return;
            }
            // Counts only multi-player launches; starting the single main player leaves popupCount
            // unchanged.
            PlayerDefaults.popupCount++;
        }
        // Set before the service starts; the intent itself carries only the mode extra, not the
        // list or index.
        PlayerDefaults.videoList = list;
        PlayerDefaults.selectedIndex = position;
        Intent intent = new Intent(context, player);
        intent.putExtra("mode", "popup");
        // From API 26 a start from the background needs startForegroundService, after which the
        // service must call startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(parent);
    }

    @Override
    public void onBindViewHolder(final VideoHolder holder, int position) {
        holder.bind(((FLOATVP_ItemEntryNew) videos.get(position)).getVideo());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the rows into a typed list in the same order, so the tapped index points
                // at the same video.
                ArrayList<FLOATVP_ItemEntryNew> shownList = new ArrayList<>();
                for (Object video : videos) {
                    shownList.add((FLOATVP_ItemEntryNew) video);
                }
                playInPopup(activity, shownList, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }
}
