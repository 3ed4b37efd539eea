package com.cyrevik.nihayat_alalam;

/**
 * Listener for item. Results go to access$3100. Status codes -1 and -3 store the given string in
 * lastBadHtml, and any other code is ignored.
 */
final class Audio24473$16 implements TrackInfoFetcher.TrackInfoListener
{
	final Audio24473 outer;
	final AudioItem item;

	Audio24473$16(Audio24473 paramAudio24473, AudioItem paramAudioItem)
	{
		this.outer = paramAudio24473;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(PlaybackResult paramPlaybackResult)
	{
		Audio24473.access$3100(this.outer, this.item, paramPlaybackResult);
	}

	@Override
	public final void onStatus(String paramString, int paramInt)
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
