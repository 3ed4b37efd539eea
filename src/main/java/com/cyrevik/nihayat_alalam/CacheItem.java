/*
 * A plain, mutable record of one cache entry, filled and read by the cache catalogue; empty()
 * gives the defaults: no path, position 0, not downloaded, NONE.
 */
package com.cyrevik.nihayat_alalam;

/**
 * One catalogue entry of the audio cache: where the file of a uri lives, whether it has been
 * downloaded, its stored resume position and its download/playback status.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Empty, not null, until a path is set.
     */
    public String path = "";
    /** The stored resume position in ms. */
    public int progress;
    public boolean downloaded;
    public Status status = Status.NONE;

    /** A fresh entry for a uri the catalogue does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
