/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent picks the target
 * folder and file name, opens the source through open, which asks findCached for downloadable
 * items, and streams it with copy into the new file. On Android 10 and later the MediaStore row is
 * inserted first and the file is written through it; on earlier versions the file is written first
 * and then registered by its path. Exactly one broadcast goes out, success or error.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets the track in extra AUDIO_ITEM (of playlist folder AUDIO_FOLDER) as the default sound of
 * RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM): copies it, named
 * by its title, into the public folder of that type, registers it with MediaStore and makes it the
 * default. The track comes from the assets, from the download cache when it holds it, or else
 * from its URL.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE; a live stream is refused with ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra and broadcast action the service reads or sends.
     */
    private static final String PREFIX = "com.cyrevik.nihayat_alalam.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success broadcast and is replaced by ERROR only in the catch, so exactly
        // one of them is sent.
        Intent broadcast = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Thrown rather than returned so the refusal goes out as an ERROR broadcast like any
            // other failure.
            if (item.type.isLiveStream()) {
                throw new IOException("A live stream cannot be set as a sound");
            }
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            String name = (item.title.length() > 0) ? item.title : Uri.parse(item.uri).getLastPathSegment();
            // Characters not allowed in file names become underscores and the extension is
            // appended: title "AC/DC: Live?" with extension mp3 gives "AC_DC_ Live_.mp3". With no
            // extension, no dot is added.
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_") + ((extension.length() > 0) ? "." + extension : "");

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // Opened once before either branch and closed in the finally, whichever branch runs or
            // throws.
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 an app writes into the public folders through MediaStore: the
                    // row names the folder and file name, and MediaStore makes the file.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    // A null row means nothing is copied; the check after the finally turns it
                    // into an error.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("Unable to create " + dir);
                    }
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    // The row is inserted only after the copy, and it points at the finished file
                    // through DATA.
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                in.close();
            }
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            // Any exception becomes the error broadcast, its message being the exception's class
            // and text, e.g. "java.io.IOException: HTTP 404 Not Found".
            broadcast = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    /** The bundled file, the downloaded copy in the cache, or else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // The cache is searched for any downloadable item, but an asset is always read from the
        // assets even when a cached copy is found.
        File cached = item.isDownloadable() ? findCached(item.uri) : null;
        if (item.isAsset()) {
            // Assets are addressed relative to the playlist folder: folder "ep" and uri "a.mp3"
            // give "ep/a.mp3", and a null or empty folder uses uri alone.
            return getAssets().open(((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri);
        } else if (cached != null) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Any final status other than 200 is an IOException carrying the code and message.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
        }
        return connection.getInputStream();
    }

    /**
     * Closes out but not in; the caller owns the input stream and closes it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** The downloaded file of uri that one of the screens' cache catalogues names, or null. */
    private File findCached(String uri) throws IOException {
        // Scans every file in the app's private files folder whose name ends in "_cache.dat",
        // reading each as a catalogue with AudioCacheMap.read. The first catalogue that marks uri
        // as downloaded and whose file still exists wins.
        for (String name : fileList()) {
            if (name.endsWith("_cache.dat")) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)));
                AudioCacheMap cache;
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
                File file = new File(cache.getPath(uri));
                if (cache.isDownloaded(uri) && file.isFile()) {
                    return file;
                }
            }
        }
        return null;
    }
}
