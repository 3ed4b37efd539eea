/*
 * Runnable that rebuilds Audio24473's track-info fields from the item alone. Dialog 3 is removed,
 * the refresh animation stopped and the scroll offset zeroed before the text fields are written.
 */
package com.cyrevik.nihayat_alalam;

final class Audio24473_ItemInfoFallback implements Runnable
{
	final Audio24473 outer;
	final AudioItem item;
	
	Audio24473_ItemInfoFallback(Audio24473 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Fallback with no metadata. It shows dialog 2 with only item's title and description, and
	 * every other track-info field is empty.
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.stopRefreshAnimation();
		this.outer.trackInfoScrollY = 0;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
