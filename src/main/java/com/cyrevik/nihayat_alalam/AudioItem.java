/*
 * Holds a track's identity (uri, title, description and type), fixed at construction, plus artist,
 * album and year, which start empty and may be filled later. Type maps track_types words to kinds
 * and drives isAsset, isDownloadable and showUrl. matches and sameItem compare identity only.
 * Items travel as Parcelables, with the type sent by its enum name.
 */
package com.cyrevik.nihayat_alalam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type word of its entry in the screen's track_types array says what
 * the uri names: a bundled file under the playlist folder in the assets, a remote file, a live
 * stream, or a playlist file whose tracks replace it when the playlist is expanded.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        PLAYLIST("playlist");

        /**
         * The word that names this type in track_types; it is compared ignoring case.
         */
        final String word;

        Type(String word) {
            this.word = word;
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type a track_types word names; an unknown word is a bundled file. */
        static Type fromWord(String word) {
            for (Type type : values()) {
                // Example: " Live " trims to "Live" and matches LIVE ignoring case. null is
                // treated as an empty word and, like any unknown word, falls through to ASSET.
                if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Shared by every empty() call; its artist, album and year are public and mutable, so setting
     * them changes what all callers see.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /** Remote files and live streams have a URL worth sharing. */
    public boolean showUrl() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    public boolean matches(AudioItem other) {
        // Two items match when type, uri and title are equal, with two nulls counting as equal;
        // description, artist, album and year are ignored.
        return other != null && type == other.type && same(uri, other.uri) && same(title, other.title);
    }

    public static boolean sameItem(AudioItem a, AudioItem b) {
        // The identity check makes two nulls the same item, while null against a real item is
        // never the same.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The order of writes must mirror createFromParcel exactly. The type goes as its enum
        // name, so a renamed constant fails in valueOf on the reading side.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
