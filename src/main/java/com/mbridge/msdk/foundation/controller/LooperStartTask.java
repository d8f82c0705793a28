/*
 * Gives the current thread a Looper, has the controller set up its handler and dispatch its stored
 * task, then processes messages.
 */
package com.mbridge.msdk.foundation.controller;

import android.os.Looper;

final class LooperStartTask implements Runnable {
    final LooperController controller;

    LooperStartTask(LooperController looperController) {
        this.controller = looperController;
    }

    @Override
    public final void run() {
        Looper.prepare();
        controller.initHandler();
        controller.dispatchTask(controller.task);
        // Blocks here until this thread's Looper is quit.
        Looper.loop();
    }
}
