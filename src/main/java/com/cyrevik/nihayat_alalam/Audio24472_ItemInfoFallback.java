/*
 * Runnable that first closes dialog 3, hides Audio24472's refresh item and zeroes the scroll
 * offset. It then rebuilds the track-info fields from the item, with no tag lookup, and raises
 * showingTrackInfo just before opening dialog 2.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared.
 */
final class Audio24472_ItemInfoFallback implements Runnable {
   final Audio24472 audio;
   final AudioItem item;

   Audio24472_ItemInfoFallback(Audio24472 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.hideRefreshItem();
      this.audio.trackInfoScrollY = 0;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
