/*
 * Holds a list of AudioItem tracks, the current index and a play order, and moves through them for
 * AudioService according to the repeat and shuffle modes. The order array is a permutation of the
 * item indices that shuffle() reorders; advance and previous follow it only in SHUFFLE mode and
 * follow the plain index order otherwise. Builder makes a playlist from a screen's resource
 * arrays, PlaylistExpander also expands M3U entries into their tracks, and PlaylistFileStore saves
 * a playlist as JSON and reads it back. Builder's constructor stores the application context that
 * the expander needs to open assets, so a Builder must be made before an expander reads a bundled
 * M3U.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track, the repeat and shuffle modes and the state of
 * the player that plays it. Its id is the key the screen builds it with ("folder/name"); bundled
 * files are read from the assets under the folder.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * AUTOMATIC is the only expand mode, and the Builder's default.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** MANUAL is the user's next; AUTOMATIC is the end of a track, which repeats one track. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /** The application, for the assets that an expander reads; a Builder sets it. */
    private static Context appContext;
    /**
     * Shared by every playlist, so shuffles in one process continue one random sequence until
     * reset() replaces it.
     */
    private static Random random = new Random();

    public final String id;
    public final String name;
    public final String folder;
    public String className;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept in step by AudioService.setState, so a screen can read the player's state from the
     * playlist alone.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String basePath;
    public String fileSuffix;
    public String titleSuffix;
    public String typeSuffix;

    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1, the identity until shuffle() reorders it; it is used only in
     * SHUFFLE mode.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = folderOf(id);
        this.items = items;
        // The order is sized once from the items, so it stays valid only while the item list does
        // not change size.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
    }

    /** Starts a new shuffle sequence for the playlists shuffled from here on. */
    public static void reset() {
        random = new Random();
    }

    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only the first min(types, files) entries are checked; true as soon as one is of type
        // PLAYLIST.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, including -1, clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Matches by AudioItem.matches, while the uri overload below compares the uri strings
            // exactly; both return the first hit.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: built from the same key. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, even if both are null.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean matches(Object other) {
        // Identity only: two playlists built from the same key do not match here; isSameAs
        // compares keys.
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the shuffle orders even when shuffling is off, where they are not used.
        return other != null && Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // A Fisher–Yates shuffle: each slot from the end swaps with a random slot at or before it,
        // so every order is equally likely. It changes the order whatever the shuffle mode, but
        // only SHUFFLE plays it.
        for (int i = order.length - 1; i > 0; --i) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /** Moves to the next track in play order; false when the end is reached with repeat off. */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // An ended track with ONE_TRACK repeat stays current so that it plays again; a MANUAL next
        // with ONE_TRACK moves on and wraps like ALL_TRACKS.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track position() is -1, so next is 0, the first in play order. Example:
        // three tracks in order, current 2, repeat OFF gives next 3, past the end, so false; with
        // ALL_TRACKS next becomes 0.
        int next = position() + 1;
        if (next >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            next = 0;
        }
        // currentIndex is an item index, looked up from the position in the play sequence.
        currentIndex = sequence()[next];
        return true;
    }

    /** Moves to the previous track in play order; the first wraps only when all tracks repeat. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int previous = position() - 1;
        if (previous < 0) {
            // Before the first track (or with no current track, where position is -1 and previous
            // -2), ALL_TRACKS wraps to the last; otherwise the first track stays or becomes
            // current.
            previous = repeatMode == RepeatMode.ALL_TRACKS ? order.length - 1 : 0;
        }
        currentIndex = sequence()[previous];
        return true;
    }

    private int[] sequence() {
        // Shuffle mode returns the shared order array itself; callers only read it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // A fresh identity array is built on each call, so switching back to SEQUENTIAL keeps the
        // shuffled order for later.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; ++i) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Returns -1 when currentIndex is -1 or not in the sequence; advance and previous rely on that
     * to start at the front.
     */
    private int position() {
        int[] sequence = sequence();
        for (int i = 0; i < sequence.length; ++i) {
            if (sequence[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static String folderOf(String key) {
        // The text before the first slash: "songs/list" gives "songs"; a key with no slash, or
        // null, gives "".
        int slash = key == null ? -1 : key.indexOf('/');
        return slash < 0 ? "" : key.substring(0, slash);
    }

    private static String nameOf(String key) {
        // The text after the first slash: "songs/list" gives "list"; a key with no slash is its
        // own name, and null stays null.
        int slash = key == null ? -1 : key.indexOf('/');
        return slash < 0 ? key : key.substring(slash + 1);
    }

    // =========================================================================

    /** Builds a screen's playlist straight from its resource arrays, one track an entry. */
    public static class Builder {
        /**
         * The key "folder/name": build() takes the playlist's id, folder and name from it.
         */
        public String playlistKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
            // Stores the application context statically for PlaylistExpander; the application
            // context is kept, not the screen passed in.
            appContext = context.getApplicationContext();
        }

        /**
         * Every entry becomes one track here, PLAYLIST entries included, since no M3U is read;
         * titles, descriptions and types shorter than files are padded with "".
         */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; ++i) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromWord(entry(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so further withResources calls on this Builder do not change a
            // playlist already built.
            Playlist playlist = new Playlist(playlistKey, nameOf(playlistKey), new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            return playlist;
        }
    }

    private static String entry(String[] array, int index) {
        // A missing entry reads as "", so shorter titles, descriptions or types arrays never
        // throw.
        return index < array.length ? array[index] : "";
    }

    // =========================================================================

    /**
     * Turns the screen's entries into tracks: a playlist entry (an M3U file in the assets folder,
     * or fetched when its file is a URL) becomes the tracks it lists, any other entry one track.
     * Runs on the manager's worker thread; cancel() stops it from the main thread.
     */
    public static class PlaylistExpander {
        public String basePath;
        public String fileSuffix;
        public String titleSuffix;
        public String typeSuffix;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Moves from PENDING to RUNNING in addTracks and to DONE at its end; CANCELLED, set by
         * cancel() from the main thread, is never overwritten.
         */
        private volatile PlaylistFileStore.PlaylistFileState state = PlaylistFileStore.PlaylistFileState.PENDING;
        /**
         * Non-null only while a remote M3U is being read, so cancel() can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFileStore.PlaylistFileState.RUNNING;
            String folder = folderOf(id);
            // The cancel check runs before each entry, so a cancel stops the expansion between
            // entries as well as between M3U lines.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                AudioItem.Type type = AudioItem.Type.fromWord(entry(types, i));
                if (type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                    continue;
                }
                try {
                    // Each track listed in the M3U takes the description of the playlist entry
                    // that names it.
                    readM3u(files[i], folder, entry(descriptions, i));
                } catch (IOException e) {
                    // A playlist file that cannot be read is skipped, and the entries after it are
                    // still expanded.
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                state = PlaylistFileStore.PlaylistFileState.DONE;
            }
            return this;
        }

        private void readM3u(String file, String folder, String description) throws IOException {
            InputStream in;
            if (file.startsWith("http://") || file.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(file).openConnection();
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // An #EXTINF line gives the title of the next track: the text after the
                        // first comma, for example "#EXTINF:123,Song" gives "Song"; with no comma
                        // the next track falls back to its file name.
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean remote = line.startsWith("http://") || line.startsWith("https://");
                        // With no title, the part after the last slash names the track, for
                        // example "dir/b.mp3" gives "b.mp3"; an http or https line is REMOTE, any
                        // other line an ASSET that AudioService opens under the playlist's folder.
                        items.add(new AudioItem(line, title != null ? title : line.substring(line.lastIndexOf('/') + 1),
                                description, remote ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                        // The title applies to one track only, so it is cleared after use.
                        title = null;
                    }
                }
            } finally {
                in.close();
                // Cleared once reading ends, so a later cancel() finds no connection to
                // disconnect.
                connection = null;
            }
        }

        /** The expanded playlist, or null when no track could be read. */
        public Playlist build() {
            // A cancelled expansion gives null even if it had collected tracks, so the caller must
            // handle null.
            if (items.isEmpty() || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.basePath = basePath;
            playlist.fileSuffix = fileSuffix;
            playlist.titleSuffix = titleSuffix;
            playlist.typeSuffix = typeSuffix;
            return playlist;
        }

        public void cancel() {
            // Setting the state first makes the loops stop at their next check; disconnecting ends
            // a blocked read of a remote M3U.
            state = PlaylistFileStore.PlaylistFileState.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistFileStore.PlaylistFileState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFileStore.PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileStore.PlaylistFileState.PENDING;
        }
    }

    // =========================================================================

    /**
     * Writes a playlist to an app-private JSON file and reads it back. Setting state to CANCELLED
     * from another thread stops it between tracks.
     */
    public static class PlaylistFileStore {
        public enum PlaylistFileState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Volatile so that a cancel set from another thread is seen by the loops in open, read and
         * write.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * The file's modification time as open found it; write does not change it.
         */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistFileStore() {
            this(null);
        }

        public PlaylistFileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasError() {
            return state == PlaylistFileState.ERROR;
        }

        /**
         * Every operation starts here: a cancelled store does nothing, since CANCELLED is never
         * left.
         */
        private boolean begin() {
            if (isCancelled()) {
                return false;
            }
            state = PlaylistFileState.RUNNING;
            return true;
        }

        private void end(PlaylistFileState result) {
            // A result never replaces CANCELLED, so a cancel during an operation stays visible
            // after it ends.
            if (!isCancelled()) {
                state = result;
            }
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void open(Context context, String fileName) throws IOException {
            // The file is checked before begin(), so a missing file throws even on a cancelled
            // store.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            if (!begin()) {
                return;
            }
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = context.openFileInput(fileName);
            try {
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing; a cancel stops the copy, and
                // read() then returns null for any partial text.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                end(PlaylistFileState.DONE);
            } catch (JSONException e) {
                // Text that is not a JSON object leaves json unset and the state ERROR, so read()
                // returns null.
                end(PlaylistFileState.ERROR);
            }
        }

        /** The playlist that open read, or null when it was cancelled or failed. */
        public Playlist read(Context context) {
            if (json == null || isCancelled()) {
                return null;
            }
            JSONArray tracks = json.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; tracks != null && i < tracks.length() && !isCancelled(); ++i) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.fromWord(track.optString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist result = new Playlist(json.optString("id"), json.optString("name"), items);
            // With null as the fallback, a key that write skipped for a null value reads back as
            // null, not "".
            result.className = json.optString("className", null);
            // The saved mode name must be a RepeatMode constant; an unknown name makes valueOf
            // throw IllegalArgumentException.
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // The index is checked against the tracks just read, so a saved index beyond them
            // becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            result.basePath = json.optString("basePath", null);
            result.fileSuffix = json.optString("fileSuffix", null);
            result.titleSuffix = json.optString("titleSuffix", null);
            result.typeSuffix = json.optString("typeSuffix", null);
            return result;
        }

        public void write(Context context, String fileName) throws IOException {
            // A write on a store already cancelled throws at once, so the caller can tell that
            // nothing was written.
            if (!begin()) {
                throw new InterruptedIOException("cancelled");
            }
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); ++i) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.word)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // JSONObject.put with a null value removes the key, so null fields such as
                // className or basePath are left out of the file.
                text = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("className", playlist.className).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("basePath", playlist.basePath).put("fileSuffix", playlist.fileSuffix)
                        .put("titleSuffix", playlist.titleSuffix).put("typeSuffix", playlist.typeSuffix)
                        .put("tracks", tracks).toString();
            } catch (JSONException e) {
                end(PlaylistFileState.ERROR);
                throw new IOException(e);
            }
            // The text is complete before the file is opened, because openFileOutput empties the
            // existing file; a cancel or JSON error earlier leaves the old file untouched.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // DONE is not set when the store was cancelled after the text was built, although the
            // file was still written.
            end(PlaylistFileState.DONE);
        }
    }
}
