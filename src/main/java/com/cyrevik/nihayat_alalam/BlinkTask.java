/*
 * Repeats a given step on the main thread every half second until stopped; start is idempotent and
 * stop removes the pending repeat.
 */
package com.cyrevik.nihayat_alalam;

import android.os.Handler;
import android.os.Looper;

/** Runs a step every half second on the main thread between start() and stop(): a blink. */
public class BlinkTask {
    private static final long INTERVAL_MILLISECS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            // The step reposts itself after each run, so it keeps going until stop() removes it.
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    public BlinkTask(Runnable step) {
        this.step = step;
    }

    public void start() {
        // Without this guard a second start would queue a second chain and double the rate.
        if (!running) {
            running = true;
            // The first step runs half a second after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLISECS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
