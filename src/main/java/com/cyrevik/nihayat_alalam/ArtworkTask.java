/*
 * load hands the inherited readTags a source that points the retriever at the URL with no extra
 * request headers. onLoaded casts whatever load produced to TrackMetadata and passes it to the
 * callback given at construction.
 */
package com.cyrevik.nihayat_alalam;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote file's tags by its URL. */
public class ArtworkTask extends TrackInfoTask<String> {
    private final TrackInfoCallback callback;

    public ArtworkTask(TrackInfoCallback callback, LoaderCallbacks callbacks) {
        super(callbacks);
        this.callback = callback;
    }

    @Override
    Object load(final String url) throws Exception {
        return readTags(new DataSource() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                retriever.setDataSource(url, new HashMap<String, String>());
            }
        });
    }

    @Override
    void onLoaded(Object result) {
        callback.onTrackInfo((TrackMetadata) result);
    }
}
