package com.cyrevik.nihayat_alalam;

/**
 * Listener for item. Results go to showTrackInfo. Status codes -1 and -3 store the given string in
 * lastBadHtml, and any other code is ignored.
 */
final class Audio24473_StreamInfoListener implements TrackLoader.TrackListener
{
	final Audio24473 outer;
	final AudioItem item;

	Audio24473_StreamInfoListener(Audio24473 paramAudio24473, AudioItem paramAudioItem)
	{
		this.outer = paramAudio24473;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack paramLoadedTrack)
	{
		this.outer.showTrackInfo(this.item, paramLoadedTrack);
	}

	@Override
	public final void onWarning(String paramString, int paramInt)
	{
		switch (paramInt)
		{
		default:
			break;
		case -1:
		case -3:
			this.outer.lastBadHtml = paramString;
		}
	}
}
