/*
 * Runs when the tag read for one item finishes on Audio24474. It closes dialog 3 and stops the
 * refresh spinner. It then copies the item's title and description, plus any artist, album and
 * year that were read, into the activity before opening dialog 2.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Fills the activity's track-info fields from the item and the optional metadata, then shows
 * dialog 2 in place of dialog 3.
 */
final class Audio24474_FileInfoCallback implements TrackInfoCallback {
    final Audio24474 activity;
    final AudioItem item;

    Audio24474_FileInfoCallback(Audio24474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
      activity.removeDialog(3);
      activity.stopRefreshSpinner();
      activity.trackInfoTitle = item.title;
	  // Without metadata the fields are blanked rather than left with the previous track's values.
	  if (trackMetadata != null) {
        activity.trackInfoArtist = trackMetadata.artist;
        activity.trackInfoAlbum = trackMetadata.album;
        activity.trackInfoYear = trackMetadata.year;
      } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	  }
      // Always blank here, whatever the metadata holds.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The fields above must be set before showDialog(2), whose onPrepareDialog fills the views.
      activity.showingTrackInfo = true;
      // The scroll offset is zeroed after showingTrackInfo is raised but still before
      // showDialog(2), so the new dialog starts at offset 0.
      activity.trackInfoScrollY = 0;
      activity.showDialog(2);
    }
  }
