/*
 * Runnable for Audio24473's failure case: it closes dialog 3 and shows a long
 * unable_to_get_track_info toast, leaving the track-info fields as they were.
 */
package com.cyrevik.nihayat_alalam;

import android.widget.Toast;

final class Audio24473_TrackInfoFailure implements Runnable
{
	final Audio24473 outer;
	Audio24473_TrackInfoFailure(Audio24473 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
