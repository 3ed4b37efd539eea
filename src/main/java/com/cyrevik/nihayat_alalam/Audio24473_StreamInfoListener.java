/*
 * Links one item's TrackLoader callbacks to Audio24473, forwarding each loaded track together with
 * the item captured at construction.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Listener for item. Results go to showTrackInfo. Status codes -1 and -3 store the given string in
 * lastBadHtml, and any other code is ignored.
 */
final class Audio24473_StreamInfoListener implements TrackLoader.TrackListener
{
	final Audio24473 outer;
	final AudioItem item;

	Audio24473_StreamInfoListener(Audio24473 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack track)
	{
		this.outer.showTrackInfo(this.item, track);
	}

	@Override
	public final void onWarning(String uri, int code)
	{
		switch (code)
		{
		// default is listed first, but it still runs only for codes other than -1 and -3; the
		// order of case labels does not change which branch is taken.
		default:
			break;
		case -1:
		case -3:
			this.outer.lastBadHtml = uri;
		}
	}
}
