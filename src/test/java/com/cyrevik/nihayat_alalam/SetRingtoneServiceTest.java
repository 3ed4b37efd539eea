/*
 * Starts SetRingtoneService by hand with the extras a screen puts on its intent and checks the
 * broadcast it sends and the default ringtone it leaves: a live stream is refused with ERROR and
 * nothing is set, and a remote track is copied from the media host and set as the ringtone.
 */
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
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyrevik.nihayat_alalam.stubs.MediaHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Drives SetRingtoneService as a screen's setAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra name and broadcast action the service uses starts with this prefix.
     */
    private static final String PREFIX = "com.cyrevik.nihayat_alalam.SetRingtoneService.";
    private final Application application = RuntimeEnvironment.getApplication();

    /** Runs the service on one item and returns the action it broadcast. */
    private String run(AudioItem item, int type) {
        Intent intent = new Intent(application, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio24471")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly on the created service, so the work runs to completion
        // on the test thread before the broadcasts are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Only the last broadcast counts, so an earlier run's broadcasts do not change the result.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void copiesARemoteTrackFromItsUrlAndRefusesALiveStream() throws Exception {
        // Nothing serves the live item's URL; the ERROR is expected whether or not it is
        // reachable.
        AudioItem live = new AudioItem("http://localhost:1/live", "Live", "", AudioItem.Type.LIVE);
        assertEquals(PREFIX + "ERROR", run(live, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE));

        // The media host runs only while the remote track is copied and is stopped even if the
        // check fails.
        MediaHost host = MediaHost.start();
        try {
            AudioItem remote = new AudioItem("http://localhost:8765/files/remote1.wav", "Remote", "", AudioItem.Type.REMOTE);
            assertEquals(PREFIX + "RINGTONE_SET", run(remote, RingtoneManager.TYPE_RINGTONE));
        } finally {
            host.stop();
        }
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI's DATA column gives the stored file's path, and its bytes must equal
        // the file the media host serves.
        try (Cursor row = application.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(Files.readAllBytes(new File("stubs/media-host/files/remote1.wav").toPath()),
                    Files.readAllBytes(new File(row.getString(0)).toPath()));
        }
    }
}
