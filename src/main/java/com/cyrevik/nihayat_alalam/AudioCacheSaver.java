/*
 * IntentService counterpart of AudioCacheLoader. It writes on its worker thread through
 * AudioCacheMap.write, so the file has the layout that read expects.
 */
package com.cyrevik.nihayat_alalam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the catalogue in extra AUDIO_CACHE to the app-private file named by extra FILENAME and
 * broadcasts SAVED, or ERROR when the file cannot be written, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.cyrevik.nihayat_alalam.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The map arrives rebuilt by AudioCacheMap.CREATOR from the same bytes that write
        // produces.
        AudioCacheMap cache = intent.getParcelableExtra("com.cyrevik.nihayat_alalam.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any existing file, so each save writes the whole catalogue
            // afresh.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffer, so a failing write and a failing close both end in
                // ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cyrevik.nihayat_alalam.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        // Only the file name is echoed back; unlike a LOADED broadcast, no catalogue is attached.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
