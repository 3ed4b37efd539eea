/*
 * Fetches the status page of the server a stream URI points at, on the AsyncTask background
 * thread, and parses it into a LoadedTrack with the listener counts, status, bitrate and song
 * title. load remembers the URI so that onFailed, which runs on the main thread after a failure,
 * can report it with a code to the TrackListener.
 */
package com.cyrevik.nihayat_alalam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's status on its server's SHOUTcast v1 status page, scheme://host:port/7.html,
 * which reads CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * in its body (the song title may contain commas).
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> implements TrackLoader {
    /**
     * DOTALL lets the body span several lines; the match is greedy and runs up to the last
     * </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoader.TrackListener listener;
    private String uri;

    public ShoutcastInfoTask(TrackLoader.TrackListener listener, LoaderCallbacks callbacks) {
        super(callbacks);
        this.listener = listener;
    }

    @Override
    Object load(String uri) throws Exception {
        this.uri = uri;
        URL stream = new URL(uri);
        // Keeps the stream's scheme, host and port and replaces only the path; a URL without a
        // port gives -1, which means the scheme's default port.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        // Without a browser's User-Agent some servers send the stream instead of the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
        } finally {
            connection.disconnect();
        }

        Matcher body = BODY.matcher(page.toString("UTF-8"));
        // The limit of 7 keeps any commas in the title inside the last field:
        // "3,1,9,100,7,128,Artist - Song, Live" gives the title "Artist - Song, Live". A page
        // without a body yields no fields.
        String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status page: " + uri);
        }
        LoadedTrack track = new LoadedTrack(fields[6]);
        // A non-numeric field throws NumberFormatException, which onFailed reports as -3, as it
        // does missing fields.
        track.currentListeners = Integer.parseInt(fields[0]);
        track.status = Integer.parseInt(fields[1]);
        track.peakListeners = Integer.parseInt(fields[2]);
        track.maxListeners = Integer.parseInt(fields[3]);
        track.uniqueListeners = Integer.parseInt(fields[4]);
        track.bitrate = Integer.parseInt(fields[5]);
        return track;
    }

    @Override
    void onLoaded(Object result) {
        listener.onTrackLoaded((LoadedTrack) result);
    }

    @Override
    void onFailed(Exception e) {
        // -1: the page could not be fetched; -3: it is not in the expected form.
        listener.onWarning(uri, e instanceof IOException ? -1 : -3);
    }
}
