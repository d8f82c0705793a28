/*
 * Runs a task on a new background thread and keeps a Handler on that thread's Looper, so later
 * runnables can be posted to the same thread; dispatchTask relies on initHandler having set the
 * handler first.
 */
package com.mbridge.msdk.foundation.controller;

import android.os.Handler;
import android.os.Looper;

public final class LooperController {
    final Runnable task;
    private Handler handler;

    public LooperController(Runnable task) {
        this.task = task;
    }

    public void start() {
        new Thread(new LooperStartTask(this)).start();
    }

    void initHandler() {
        handler = new Handler(Looper.myLooper());
    }

    public void dispatchTask(Runnable runnable) {
        handler.post(runnable);
    }
}
