/*
 * A screen implements onLoadFinished and may override onLoadError to tell a failure apart from a
 * null track.
 */
package com.cyrevik.nihayat_alalam;

/** How a track-info lookup ends: with a track, or with an error. */
public interface LoaderCallbacks {
    void onLoadFinished(LoadedTrack track);

    /** Reports no track, so a screen with no error handling still closes its progress dialog. */
    default void onLoadError() {
        onLoadFinished(null);
    }
}
