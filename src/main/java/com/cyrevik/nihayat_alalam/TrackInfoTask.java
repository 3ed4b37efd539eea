/*
 * Splits a lookup into load, which subclasses run off the main thread, and onLoaded or onFailed,
 * which run on the main thread. The two are joined by a single Object result that holds either the
 * loaded value or the caught exception. readTags lets subclasses read a file's tags through a
 * MediaMetadataRetriever that a DataSource lambda points at the file.
 */
package com.cyrevik.nihayat_alalam;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: load runs in the background, and its result or failure is dispatched on
 * the main thread. After cancel(true) AsyncTask calls onCancelled instead, so no callback runs.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    final LoaderCallbacks callbacks;

    TrackInfoTask(LoaderCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Runs in the background; whatever it throws is a failure. */
    abstract Object load(P param) throws Exception;

    /** Hands a successful load's result to the screen. */
    abstract void onLoaded(Object result);

    /** Called with a failed load's exception before callbacks.onLoadError(). */
    void onFailed(Exception e) {
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            // Only the first parameter is used. The exception is returned, not thrown, so
            // onPostExecute can tell failure from success.
            return load(params[0]);
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A load that itself returns an Exception object is also treated as a failure.
        if (result instanceof Exception) {
            onFailed((Exception) result);
            callbacks.onLoadError();
        } else {
            onLoaded(result);
        }
    }

    /** Sets a retriever's data source (java.util.function needs API 24; the app runs from 21). */
    interface DataSource {
        void setOn(MediaMetadataRetriever retriever);
    }

    /** Artist, album and year of the file the data source gives, a missing tag as "". */
    static TrackMetadata readTags(DataSource dataSource) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            dataSource.setOn(retriever);
            TrackMetadata metadata = new TrackMetadata();
            metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } finally {
            // Released whether or not setting the source or reading a tag throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for an absent tag.
        return value != null ? value : "";
    }
}
