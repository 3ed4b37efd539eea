/*
 * Finishes a tag read for one item on Audio24472. Besides swapping the dialogs, it hides the
 * refresh item. It copies the item's title and description, plus any artist, album and year the
 * read produced, into the activity's trackInfo fields. The scroll offset is reset to 0 just before
 * dialog 2 opens.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Closes dialog 3, fills the track-info fields, then shows dialog 2. Null metadata gives empty
 * strings rather than nulls.
 */
final class Audio24472_FileInfoCallback implements TrackInfoCallback {
   final Audio24472 audio;
   final AudioItem item;

   Audio24472_FileInfoCallback(Audio24472 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      this.audio.removeDialog(3);
      this.audio.hideRefreshItem();
      this.audio.trackInfoTitle = this.item.title;
      if(metadata != null) {
         this.audio.trackInfoArtist = metadata.artist;
         this.audio.trackInfoAlbum = metadata.album;
         this.audio.trackInfoYear = metadata.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      // Only artist, album and year come from the metadata; shoutcast is blank on this path
      // whatever was read.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // showingTrackInfo is set before dialog 2 is shown.
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoScrollY = 0;
      this.audio.showDialog(2);
   }
}
