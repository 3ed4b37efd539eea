/*
 * Links one item's TrackLoader callbacks to Audio24474, forwarding each loaded track through
 * showTrackInfo with the item captured at construction.
 */
package com.cyrevik.nihayat_alalam;

/**
 * Passes loaded track info to the activity. On error, keeps the stream's uri only for some codes.
 */
final class Audio24474_StreamInfoListener implements TrackLoader.TrackListener
  {
    final Audio24474 activity;
    final AudioItem item;

    Audio24474_StreamInfoListener(Audio24474 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack)
    {
      activity.showTrackInfo(item, loadedTrack);
    }

    @Override
    public final void onWarning(String uri, int code)
    {
        switch (code)
        {
	        // Only codes -3 and -1 store the uri on the activity. Every other code drops it.
	        case -3:
	        case -1:
	          // lastHtml holds only the latest such uri; each later -1 or -3 warning overwrites
	          // it.
	          activity.lastHtml = uri;
	          break;
	        default:
	          break;
        }
    }
  }
