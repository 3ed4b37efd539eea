/*
 * Keeps per-uri download state in insertion order. Setters create an entry on demand through
 * entry, and notify the single listener when a status changes. Getters never create an entry and
 * answer a missing uri from CacheItem.empty(). write and read share one record layout: a count,
 * then uri, path, progress, downloaded flag and status name for each entry. writeToParcel and
 * CREATOR wrap those same bytes.
 */
package com.cyrevik.nihayat_alalam;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The whole audio cache catalogue: uri -> CacheItem. A uri gets an entry when one of its values
 * is first set. It travels between AudioCacheService and its saver and loader as a Parcelable and
 * is stored on disk by write/read. The methods are synchronized because the screens' status tasks
 * change entries from a background thread.
 */
public class AudioCacheMap implements CacheManager, Parcelable {
    /**
     * A single shared instance: a setter called on EMPTY adds entries that everyone holding EMPTY
     * then sees.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** A download is written to its path plus this suffix and moved into place when complete. */
    static final String PARTIAL_SUFFIX = ".part";

    /**
     * LinkedHashMap keeps uris in the order they were first set, so write and read round-trip the
     * same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Only one listener is held; setListener replaces any previous one, and null turns
     * notification off.
     */
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Not synchronized itself: every caller already holds this map's lock, or, in read, works on a
     * map no other thread can see yet.
     */
    private CacheItem entry(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    /**
     * Called inside the synchronized setters, so the listener runs on the setter's thread while
     * this map's lock is held.
     */
    private void notifyStatus(String from, CacheItem.Status status) {
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // A uri that was never set gets the shared empty item and is not added, so lookups never
        // grow the map.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The cache lives in the app's cache directory: Android points java.io.tmpdir at it when the
     * app's process starts, so it is known here without a Context.
     */
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String from, int progress) {
        // Progress alone does not notify; only a status change reaches the listener.
        entry(from).progress = progress;
    }

    @Override
    public synchronized void setProgressAndStatus(String from, int progress, CacheItem.Status status) {
        CacheItem item = entry(from);
        item.progress = progress;
        item.status = status;
        notifyStatus(from, status);
    }

    @Override
    public synchronized void setStatus(String from, CacheItem.Status status) {
        entry(from).status = status;
        notifyStatus(from, status);
    }

    @Override
    public synchronized void setPath(String from, String to) {
        entry(from).path = to;
    }

    @Override
    public synchronized void setDownloaded(String from, boolean downloaded) {
        entry(from).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String from) {
        // True once any setter has touched the uri, even if the values it set equal the empty
        // item's.
        return items.containsKey(from);
    }

    @Override
    public synchronized boolean isDownloaded(String from) {
        return getItem(from).downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String from) {
        return getItem(from).status;
    }

    @Override
    public synchronized String getPath(String from) {
        return getItem(from).path;
    }

    @Override
    public synchronized String getPartialPath(String from) {
        String path = getPath(from);
        // Example: a stored path /cache/audio_cache/x.mp3 gives /cache/audio_cache/x.mp3.part,
        // while a path of length 0 gives an empty string rather than a bare suffix.
        return (path.length() > 0) ? path + PARTIAL_SUFFIX : "";
    }

    /** A fresh file name in the cache directory that keeps the extension of the uri. */
    @Override
    public String createTempPath(String from) {
        // getFileExtensionFromUrl returns an empty string when the uri has no extension, and the
        // name is then just the UUID; a uri ending in song.mp3 gives a name like the UUID plus
        // .mp3. Only the path is built here; no file or directory is created.
        String extension = MimeTypeMap.getFileExtensionFromUrl(from);
        String name = UUID.randomUUID().toString() + ((extension.length() > 0) ? "." + extension : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    /**
     * Strings go out with writeUTF, which throws for a value longer than 65535 encoded bytes.
     * Status is stored by constant name, so renaming a CacheItem.Status constant makes files
     * already saved fail in read.
     */
    synchronized void write(DataOutput out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The loop runs count times, and a zero or negative count gives an empty map. A uri
        // repeated in the stream reuses its entry, so the later record wins. The listener is not
        // stored, so a read map starts with none.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is not a current constant;
            // that exception is not an IOException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the same bytes as the file that AudioCacheSaver writes. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot declare IOException, so a failure such as writeUTF refusing an
            // over-long string is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // writeByteArray stores the length with the data, so createByteArray on the reading side
        // gets back exactly this block.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // The parcel carries no listener, so an unparcelled map notifies nobody until
                // setListener is called.
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
