/*
 * Repeats an action every 500 ms on the looper of the thread that created it, using a Runnable
 * that reposts itself. After each run, task reposts itself only while running is true, so clearing
 * running stops the loop after the current run even if task is never removed.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.os.Handler;

/**
 * Runs an action every interval ms on the thread that created it. The owner starts it by posting
 * task with handler.postDelayed(task, interval) and setting running; it stops it by removing task
 * from handler and clearing running.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    public Blinker(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
