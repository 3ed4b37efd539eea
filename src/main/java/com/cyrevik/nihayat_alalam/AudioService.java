package com.cyrevik.nihayat_alalam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
