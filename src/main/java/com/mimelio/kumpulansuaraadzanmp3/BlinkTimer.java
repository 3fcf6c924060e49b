/*
 * Repeats an action every 500 ms: the wrapped task runs the action, then posts itself again on
 * handler only while running is true.
 */
package com.mimelio.kumpulansuaraadzanmp3;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. Whoever starts it posts task on handler.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public final long interval = 500L;
    public boolean running;
    public final Runnable task;

    public BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                // running is read after the action, so a task already posted still runs the action
                // once after running is cleared; it just is not posted again.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
