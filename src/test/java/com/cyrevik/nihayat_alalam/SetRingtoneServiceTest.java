package com.cyrevik.nihayat_alalam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** Drives SetRingtoneService as a screen's setAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.cyrevik.nihayat_alalam.SetRingtoneService.";
    private final Application application = RuntimeEnvironment.getApplication();

    /** Runs the service on one item and returns the action it broadcast. */
    private String run(AudioItem item, int type) {
        Intent intent = new Intent(application, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio24471")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsABundledTrackForEachTypeAndRefusesALiveStream() throws Exception {
        AudioItem live = new AudioItem("http://localhost:1/live", "Live", "", AudioItem.Type.LIVE);
        assertEquals(PREFIX + "ERROR", run(live, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE));

        byte[] asset;
        try (InputStream in = application.getAssets().open("Audio24471/intro.wav")) {
            asset = in.readAllBytes();
        }
        AudioItem intro = new AudioItem("intro.wav", "Intro", "", AudioItem.Type.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", run(intro, types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(application, types[i]);
            try (Cursor row = application.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                // The public folder as Android defines it; Robolectric's getExternalStoragePublicDirectory
                // lies elsewhere than the folder its MediaStore writes to.
                assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
                assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
                for (int j = 0; j < types.length; j++) {
                    assertEquals(i == j, row.getInt(1 + j) == 1);
                }
            }
        }
    }
}
