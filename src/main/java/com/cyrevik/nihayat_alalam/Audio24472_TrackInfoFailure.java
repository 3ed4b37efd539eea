/*
 * Runnable for Audio24472's failure case: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track-info fields and the refresh item as they were.
 */
package com.cyrevik.nihayat_alalam;

import android.widget.Toast;

final class Audio24472_TrackInfoFailure implements Runnable {
   final Audio24472 audio;

   Audio24472_TrackInfoFailure(Audio24472 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // Dialog 3 is closed before the toast.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
