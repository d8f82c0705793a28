/*
 * Checks under Robolectric that the controller's start task runs off the main looper on a thread
 * other than the test's, and that a runnable dispatched afterwards runs on that same thread.
 */
package com.mbridge.msdk.foundation.controller;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LooperControllerTest {

    @Test
    public void tasksRunOnTheControllersOwnLooperThread() throws InterruptedException {
        AtomicReference<Thread> first = new AtomicReference<>();
        AtomicReference<Thread> later = new AtomicReference<>();
        // Each latch lets the test thread wait up to 5 seconds for the matching task to run on the
        // controller's thread.
        CountDownLatch ran = new CountDownLatch(1);
        CountDownLatch laterRan = new CountDownLatch(1);
        LooperController controller = new LooperController(() -> {
            assertNotSame(Looper.getMainLooper(), Looper.myLooper());
            first.set(Thread.currentThread());
            ran.countDown();
        });

        controller.start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), first.get());

        // Dispatched only after the first task has run, when the handler is expected to exist on
        // the controller's thread.
        controller.dispatchTask(() -> {
            later.set(Thread.currentThread());
            laterRan.countDown();
        });
        assertTrue(laterRan.await(5, TimeUnit.SECONDS));
        // Same thread object for both tasks shows the handler is bound to the looper of the thread
        // that ran the start task.
        assertSame(first.get(), later.get());
    }
}
