/*
 * Calls a task on the main looper every half second between start and stop. start posts the
 * self-reposting tick at once, and each tick runs the task and then posts itself again only while
 * running is set.
 */
package com.callera.kendangkoplo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval between start and stop. The screens use it to
 * blink the current time while playback is paused.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag and removeCallbacks in stop together end the chain: once it is false, no
            // tick runs the task or reposts itself.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * Starting a running timer leaves it running with a single schedule.
     */
    public void start() {
        handler.removeCallbacks(tick);
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
