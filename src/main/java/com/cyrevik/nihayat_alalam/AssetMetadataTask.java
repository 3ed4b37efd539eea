/*
 * load points the retriever at the descriptor's file, start offset and length through the
 * inherited readTags. onLoaded casts the result to TrackMetadata for the callback given at
 * construction.
 */
package com.cyrevik.nihayat_alalam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled file's tags; the descriptor is closed afterwards. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback, LoaderCallbacks callbacks) {
        super(callbacks);
        this.callback = callback;
    }

    @Override
    Object load(final AssetFileDescriptor afd) throws Exception {
        try {
            return readTags(new DataSource() {
                @Override
                public void setOn(MediaMetadataRetriever retriever) {
                    retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            });
        } finally {
            // Because this runs on success and on exception alike, the task owns the descriptor it
            // is given; a caller must not close or reuse it after passing it in.
            afd.close();
        }
    }

    @Override
    void onLoaded(Object result) {
        callback.onTrackInfo((TrackMetadata) result);
    }
}
