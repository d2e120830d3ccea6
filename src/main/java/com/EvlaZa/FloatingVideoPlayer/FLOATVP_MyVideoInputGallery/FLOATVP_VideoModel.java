/*
 * Holds five text fields for one video, as read from the media store, and passes them through a
 * Parcel. writeToParcel and the Parcel constructor both use the order path, duration, name, size,
 * dateAdded. Changing one order without the other would mix the fields up.
 */
package com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery;

import android.os.Parcel;
import android.os.Parcelable;

public class FLOATVP_VideoModel implements Parcelable {
    public String path;
    public String duration;
    public String name;
    public String size;
    public String dateAdded;

    /**
     * Each value is stored as given, including null; duration and size stay as text here, not
     * numbers.
     */
    public FLOATVP_VideoModel (String path, String duration, String name, String size, String dateAdded) {
        this.path = path;
        this.duration = duration;
        this.name = name;
        this.size = size;
        this.dateAdded = dateAdded;
    }

    public String getDuration () {
        return duration;
    }

    public String getPath () {
        return path;
    }

    public String getName () {
        return name;
    }

    /**
     * Must read in exactly the order writeToParcel writes, since a Parcel carries no field names.
     */
    public FLOATVP_VideoModel (Parcel in) {
        path = in.readString ();
        duration = in.readString ();
        name = in.readString ();
        size = in.readString ();
        dateAdded = in.readString ();
    }

    public static final Creator <FLOATVP_VideoModel> CREATOR = new Creator <FLOATVP_VideoModel> () {
        @Override
        public FLOATVP_VideoModel createFromParcel (Parcel in) {
            return new FLOATVP_VideoModel (in);
        }

        @Override
        public FLOATVP_VideoModel [] newArray (int size) {
            return new FLOATVP_VideoModel [size];
        }
    };

    /**
     * Leaves every field null.
     */
    public FLOATVP_VideoModel () {

    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString (path);
        dest.writeString (duration);
        dest.writeString (name);
        dest.writeString (size);
        dest.writeString (dateAdded);
    }
}
