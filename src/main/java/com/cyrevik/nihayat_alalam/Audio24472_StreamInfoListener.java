/*
 * Links one item's TrackLoader callbacks to Audio24472: a loaded track goes to showTrackInfo
 * together with the item captured here.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Passes loaded tracks to the activity. Only warning codes -1 and -3 keep the stream's uri; all other
 * codes are ignored.
 */
final class Audio24472_StreamInfoListener implements TrackLoader.TrackListener {
   final Audio24472 audio;
   final AudioItem item;

   Audio24472_StreamInfoListener(Audio24472 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(LoadedTrack track) {
      this.audio.showTrackInfo(this.item, track);
   }

   @Override
   public final void onWarning(String uri, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = uri;
      // Case -1 falls through into the empty default, so both listed codes end after the single
      // assignment; each later such warning overwrites lastBadHtml.
      default:
      }
   }
}
