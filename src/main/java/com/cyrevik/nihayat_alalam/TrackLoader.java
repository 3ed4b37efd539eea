/*
 * Declares the listener through which a stream-status lookup hands over the loaded track, or a
 * warning code for the stream's URI.
 */
package com.cyrevik.nihayat_alalam;

/** A live stream's status lookup. */
public interface TrackLoader {
    interface TrackListener {
        void onTrackLoaded(LoadedTrack track);

        /**
         * The lookup of the stream at uri failed: -1 the status page could not be fetched,
         * -3 the page is not in the expected form. A cancelled lookup reports nothing.
         */
        void onWarning(String uri, int code);
    }
}
