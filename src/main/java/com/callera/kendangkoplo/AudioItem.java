/*
 * A value holder passed between screens and the playback service as a Parcelable. The type decides
 * how url is opened and whether it counts as a web address or a cacheable download. Only type and
 * url make a track's identity, so two items with different titles are still the same track.
 */
package com.callera.kendangkoplo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The url is an asset path (relative to the playlist folder in assets/),
 * a file path, or an http URL, as the track type says.
 */
public class AudioItem implements Parcelable {

    /**
     * What the url points at. The shipped *_track_types arrays hold these names in lower case.
     */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** "asset", "file", "remote", "stream" or "playlist", as the track type arrays hold them. */
        public static TrackType fromName(String name) {
            // trim and Locale.US let " Stream" give STREAM on any device locale. An unknown name
            // throws IllegalArgumentException, and null throws NullPointerException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public TrackType stream;
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(TrackType stream, String url, String title, String description) {
        this.stream = stream;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** An item that is no track; it is the same as no item of a playlist. */
    public static AudioItem empty() {
        // Its url is null and its type FILE, so both hasUrl and isCacheable are false.
        return new AudioItem(TrackType.FILE, null, "", "");
    }

    public boolean isAsset() {
        return stream == TrackType.ASSET;
    }

    /** True when the url is a web address worth showing or sharing (a remote file or a stream). */
    public boolean hasUrl() {
        return stream == TrackType.REMOTE || stream == TrackType.STREAM;
    }

    /** True for a remote file, which the audio cache can download. */
    public boolean isCacheable() {
        return stream == TrackType.REMOTE;
    }

    /** The same track: same type and same url. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals counts two null urls as equal, so two empty() items are the same track.
        return other != null && stream == other.stream && TextUtils.equals(url, other.url);
    }

    /** Like isSameAs, where two missing items are also the same. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // For example (null, null) is true, (null, x) is false, and (x, null) is false.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // stream must be non-null, and the write order must match the read order in
        // createFromParcel field for field.
        out.writeString(stream.name());
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the type, url, title and description
            // are read in the order they were written.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
