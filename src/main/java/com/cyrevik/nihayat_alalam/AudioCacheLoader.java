/*
 * IntentService that does the disk read on its worker thread, one intent at a time. It reports
 * back by a broadcast whose action ends in LOADED or ERROR.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the catalogue from the app-private file named by extra FILENAME, as AudioCacheSaver wrote
 * it, and broadcasts LOADED with FILENAME and the catalogue in AUDIO_CACHE. A missing file loads
 * an empty catalogue; a file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache;
        String result = "LOADED";
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                cache = AudioCacheMap.read(in);
            } finally {
                // The stream is closed even when read throws. A failing close also reaches the
                // IOException catch below, so it turns the result into ERROR and drops the
                // catalogue.
                in.close();
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first;
            // otherwise a first run with no saved file would report ERROR instead of an empty
            // catalogue.
            cache = new AudioCacheMap();
        } catch (IOException e) {
            cache = null;
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cyrevik.nihayat_alalam.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast inside this app.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // On ERROR no AUDIO_CACHE extra is attached, so receivers must treat the catalogue as
        // absent rather than empty.
        if (cache != null) {
            broadcast.putExtra("com.cyrevik.nihayat_alalam.extra.AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }
}
