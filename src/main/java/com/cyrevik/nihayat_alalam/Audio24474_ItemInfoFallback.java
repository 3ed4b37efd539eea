/*
 * Runnable that builds Audio24474's track-info view from the item alone. Dialog 3 is removed and
 * the refresh spinner stopped before any field changes.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Shows the track-info dialog with only the item's own title and description. Artist, album, year
 * and shoutcast are blanked.
 */
final class Audio24474_ItemInfoFallback implements Runnable
  {
    final Audio24474 activity;
    final AudioItem item;

    Audio24474_ItemInfoFallback(Audio24474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    public final void run()
    {
      activity.removeDialog(3);
      activity.stopRefreshSpinner();
      // Reset here comes before the fields are filled, unlike the order used in Audio24474_FileInfoCallback.
      activity.trackInfoScrollY = 0;
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The flag is raised only after every text field holds its new value, and right before
      // dialog 2 is requested.
      activity.showingTrackInfo = true;
      activity.showDialog(2);
    }
  }
