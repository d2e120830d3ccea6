/*
 * Pairs one video, or a view, with a selected flag, and can be passed through a Parcel. Only the
 * video and the flag are written, so an entry rebuilt from a Parcel has a null view.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class FLOATVP_ItemEntryNew implements Parcelable {
    public View view;
    public FLOATVP_VideoModel video;
    public boolean selected;

    // Constructor
    public FLOATVP_ItemEntryNew (View view, boolean selected) {
        this.view = view;
        this.selected = selected;
    }

    public FLOATVP_ItemEntryNew (FLOATVP_VideoModel video, boolean selected) {
        this.video = video;
        this.selected = selected;
    }

    public boolean isSelected () {
        return selected;
    }

    public FLOATVP_VideoModel getVideo () {
        return video;
    }
    /**
     * Reads fields in the order writeToParcel writes them: first the video, then one byte where
     * any nonzero value means selected.
     */
    public FLOATVP_ItemEntryNew (Parcel in) {
        video = in.readParcelable (FLOATVP_VideoModel.class.getClassLoader ());
        selected = in.readByte () != 0;
    }

    public static final Creator <FLOATVP_ItemEntryNew> CREATOR = new Creator <FLOATVP_ItemEntryNew> () {
        @Override
        public FLOATVP_ItemEntryNew createFromParcel (Parcel in) {
            return new FLOATVP_ItemEntryNew (in);
        }

        @Override
        public FLOATVP_ItemEntryNew [] newArray (int size) {
            return new FLOATVP_ItemEntryNew [size];
        }
    };

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeParcelable (video, flags);
        dest.writeByte ((byte) (selected ? 1 : 0));
    }
}
