/*
 * Runnable for Audio24474's failure case: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the refresh spinner and track-info fields unchanged.
 */
package com.cyrevik.nihayat_alalam;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class  Audio24474_TrackInfoFailure implements Runnable
  {
    final Audio24474 activity;

    Audio24474_TrackInfoFailure(Audio24474 activity)
    {
      this.activity = activity;
    }

    public final void run()
    {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
