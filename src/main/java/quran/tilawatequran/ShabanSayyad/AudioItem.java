package quran.tilawatequran.ShabanSayyad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and saved state, hence Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from, as named in the *_track_types arrays. PLAYLIST and FEED entries
     * are fetched and expanded into the tracks they list; the others are tracks themselves.
     */
    public enum TrackType {
        ASSET,
        FILE,
        STREAM,
        PLAYLIST,
        FEED;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * A PLAYLIST or FEED entry must be fetched before it can be played.
         */
        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String artist;
    public String album;
    /**
     * RFC 822 date as a feed gives it, parsed with DateParser.
     */
    public String date;
    public String description;
    public String url;
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no real one.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && url != null && url.equals(other.url)
                && type == other.type;
    }

    /**
     * Packaged in the app's assets, under the playlist's folder.
     */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A file on this device, given by its path or a file: URL.
     */
    public boolean isLocal() {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    public boolean isRemote() {
        return !isAsset() && !isLocal();
    }

    /**
     * A remote file that can be saved in the cache; live streams cannot.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeString(url);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.description = in.readString();
            item.url = in.readString();
            item.duration = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
