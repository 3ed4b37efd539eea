/*
 * Links one item's TrackLoader callbacks to Audio24471: a loaded track goes to showTrackInfoDialog
 * together with the item captured here.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Passes loaded tracks to the activity. Only warning codes -1 and -3 keep the stream's uri; all other
 * codes are ignored.
 */
final class Audio24471_StreamInfoListener implements TrackLoader.TrackListener {
   final Audio24471 audio;
   final AudioItem item;

   Audio24471_StreamInfoListener(Audio24471 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(LoadedTrack track) {
      this.audio.showTrackInfoDialog(this.item, track);
   }

   @Override
   public final void onWarning(String uri, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.lastHtml = uri;
      // Case -1 falls through into the empty default, so both listed codes end after the single
      // assignment; each later such warning overwrites lastHtml.
      default:
      }
   }
}
