/*
 * Receives the tags read for one item and rebuilds Audio24473's track-info state from them and
 * from the item. It closes dialog 3 and stops the refresh animation before any field changes, and
 * only then requests dialog 2.
 */
package com.cyrevik.nihayat_alalam;

final class Audio24473_FileInfoCallback implements TrackInfoCallback
{
	final Audio24473 outer;
	final AudioItem item;

	Audio24473_FileInfoCallback(Audio24473 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Replaces dialog 3 with dialog 2 showing item's track info. Null metadata leaves artist,
	 * album and year empty. The Shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoTitle = this.item.title;
		if (metadata != null)
		{
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// Every field, including this flag and the scroll offset, is assigned before
		// showDialog(2), so the dialog is requested only after the new values are in place.
		this.outer.showingTrackInfo = true;
		this.outer.trackInfoScrollY = 0;
		this.outer.showDialog(2);
	}
}
