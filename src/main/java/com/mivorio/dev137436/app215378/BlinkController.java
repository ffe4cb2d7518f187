package com.mivorio.dev137436.app215378;

import android.os.Handler;

/**
 * Runs a blink step every interval while running is set. The screen posts task to start the blink,
 * and removes it and clears running to stop it.
 */
final class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkController(final Runnable step) {
        task = new Runnable() {
            @Override
            public void run() {
                step.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
