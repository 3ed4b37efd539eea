/*
 * Declares the callback that receives a file's artist, album and year.
 */
package com.cyrevik.nihayat_alalam;

/** Receives a file's tags. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
