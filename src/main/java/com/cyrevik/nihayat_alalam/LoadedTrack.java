/*
 * Holds one live stream's status fields: the song title fixed at construction and public counters
 * that the loader fills in.
 */
package com.cyrevik.nihayat_alalam;

/**
 * A live stream's status as its server's SHOUTcast v1 status page (7.html) gives it. A nonzero
 * status means the stream is online.
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack("");

    private final String songTitle;
    /**
     * Public and zero until set; status 0 means offline.
     */
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    /**
     * Package-private so that only code in this package makes tracks.
     */
    LoadedTrack(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The song now playing; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one shared "no status" track: the screens compare with ==. */
    public static LoadedTrack empty() {
        return EMPTY;
    }
}
