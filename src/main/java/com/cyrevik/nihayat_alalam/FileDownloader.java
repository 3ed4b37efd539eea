/*
 * Downloads files one at a time on the IntentService worker thread and reports each stage by a
 * broadcast limited to this package. A download request names FROM_URI and TO_PATH and may add an
 * Accept header, rejected MIME types and an AUTOPLAY flag that the DOWNLOADED broadcast carries
 * on. A CANCEL takes effect in onStartCommand on the main thread and is also queued, so that the
 * worker knows which uris to skip; downloadingUri, connection, cancelled and cancelledUris are
 * shared between the two threads. The partial file is deleted on every failure or cancel, so
 * TO_PATH only ever appears complete.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. The body is written to TO_PATH plus
 * AudioCacheMap.PARTIAL_SUFFIX and moved to TO_PATH once complete. Progress goes out as the
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts, each with FROM_URI and TO_PATH.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.cyrevik.nihayat_alalam.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cyrevik.nihayat_alalam.FileDownloader.broadcast.";
    private static final String EXTRA = "com.cyrevik.nihayat_alalam.extra.";
    /** A host that sends nothing for this long ends the download as ERROR (or CANCELLED after a CANCEL). */
    private static final int READ_TIMEOUT_MILLIS = 10000;

    /** The uri being downloaded on the worker thread, its connection, and whether a CANCEL for it arrived. */
    private volatile String downloadingUri;
    private volatile HttpURLConnection connection;
    /**
     * Set only while the worker downloads that uri and reset at the start of each download; the
     * copy loop checks it between reads.
     */
    private volatile boolean cancelled;
    /** A uri per CANCEL that the worker has not reached yet: requests for it queued before that CANCEL are not run. */
    private final ArrayList<String> cancelledUris = new ArrayList<String>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here at once on the main thread, since the worker is busy with the
     * download it stops: the running download's connection is disconnected, which ends its read
     * (on a desktop JVM, disconnect waits for the blocked read, which the read timeout then ends).
     * A uri that is not downloading is CANCELLED at once. The CANCEL is still queued so that the
     * service stops once the queue is empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                boolean downloading;
                // The lock makes the check against downloadingUri and the setting of cancelled one
                // step with the worker's choice of its next uri.
                synchronized (cancelledUris) {
                    cancelledUris.add(from);
                    // A CANCEL for a uri other than the running one leaves the running download
                    // alone.
                    downloading = from.equals(downloadingUri);
                    cancelled |= downloading;
                }
                HttpURLConnection running = connection;
                if (!downloading) {
                    // The extra is already on the list, so a request for that uri still queued is
                    // skipped and sends no second broadcast; TO_PATH is not known here and is sent
                    // as null.
                    sendBroadcast(broadcast("CANCELLED", from, null));
                } else if (running != null) {
                    running.disconnect();
                }
            }
        }
        // The base class queues the intent, CANCEL included, and stops the service once the queue
        // runs empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        synchronized (cancelledUris) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The CANCEL reaches the worker after every request queued before it, so removing
                // one entry here lets later requests for the same uri run again; two CANCELs add
                // two entries and remove two.
                cancelledUris.remove(from);
                return;
            }
            // A request queued before a CANCEL for its uri is dropped with no broadcast, since the
            // CANCELLED broadcast was already sent.
            if (cancelledUris.contains(from)) {
                return;
            }
            // cancelled is cleared here, inside the lock, so a CANCEL that arrives from now on
            // applies to this download.
            cancelled = false;
            downloadingUri = from;
        }
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File partial = new File(to + AudioCacheMap.PARTIAL_SUFFIX);
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Without a read timeout a stalled host would hold the worker, and every queued
            // download behind it, indefinitely.
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; a redirect that is not followed automatically, or any other
            // status, becomes an ERROR whose message names the code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null) {
                // The parameters are dropped and the type lowercased before the comparison, for
                // example "Audio/MPEG; charset=x" becomes "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if ((unacceptable != null) && unacceptable.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }
            }
            // DOWNLOADING goes out only after the status and type checks pass, just before the
            // body is read.
            sendBroadcast(broadcast("DOWNLOADING", from, to));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // cancelled is checked before each read, so a cancel stops the copy after at most
                // one more 8 KB buffer.
                while (!cancelled && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when a read fails, before the partial file is
                // deleted or renamed.
                out.close();
                in.close();
            }
            // A cancel that ends the loop without an exception lands here; one that makes the read
            // throw reaches the catch below.
            if (cancelled) {
                partial.delete();
                sendBroadcast(broadcast("CANCELLED", from, to));
            } else if (partial.renameTo(new File(to))) {
                sendBroadcast(broadcast("DOWNLOADED", from, to)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            } else {
                throw new IOException("Unable to move " + partial + " to " + to);
            }
        } catch (IOException e) {
            partial.delete();
            // An exception caused by the cancel's disconnect is reported as CANCELLED, not as
            // ERROR.
            sendBroadcast(cancelled ? broadcast("CANCELLED", from, to)
                    : broadcast("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Cleared in every case, so a later CANCEL for this uri is treated as one for a
            // download that is not running.
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    private Intent broadcast(String name, String from, String to) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package keeps it from going to other apps.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA + "FROM_URI", from);
        broadcast.putExtra(EXTRA + "TO_PATH", to);
        return broadcast;
    }
}
