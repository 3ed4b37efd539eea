/*
 * The methods of the audio cache catalogue, keyed by a source uri passed as from; setListener
 * registers one listener for status changes.
 */
package com.cyrevik.nihayat_alalam;

/**
 * The audio cache catalogue: for each uri, its cached file, resume position and status.
 */
public interface CacheManager {
    interface Listener {
        /**
         * Called with the uri whose status changed and its new status.
         */
        void onStatusChanged(String from, CacheItem.Status newStatus);
    }

    CacheItem getItem(String from);

    String getCacheDirectory();

    void setListener(Listener listener);

    void setProgress(String from, int progress);

    void setProgressAndStatus(String from, int progress, CacheItem.Status status);

    void setStatus(String from, CacheItem.Status status);

    /**
     * Records that the file for from lives at to.
     */
    void setPath(String from, String to);

    void setDownloaded(String from, boolean downloaded);

    boolean contains(String from);

    boolean isDownloaded(String from);

    CacheItem.Status getStatus(String from);

    String getPath(String from);

    /**
     * The path of a download still in progress, before it is renamed to its final path.
     */
    String getPartialPath(String from);

    String createTempPath(String from);
}
