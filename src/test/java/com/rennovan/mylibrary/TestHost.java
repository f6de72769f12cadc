/*
 * Gives the example and the tests one way to build an SDKManager aimed at a local server, and one
 * way to run its blocking calls without starving the main looper that must deliver their replies.
 */
package com.rennovan.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The game's part around the library, for the example and the tests: SDKManager on the
 * application context, pointed at the stand-in, and each blocking call made on a worker thread
 * while the main looper, where Volley delivers its replies, runs.
 */
final class TestHost {
    private TestHost() {}

    static SDKManager startSdk(StandInServer server) {
        SDKManager sdk = new SDKManager(RuntimeEnvironment.getApplication());
        // The URLs are set after the constructor, because SDKManagerTest expects a new SDKManager
        // to put the demo hosts back on every handler.
        authHandler.baseUrl = server.url();
        campaignHandler.baseUrl = server.url();
        purchaseHandler.baseUrl = server.url();
        balanceHolder.baseUrl = server.url();
        return sdk;
    }

    static <T> T call(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // Polls every 5 ms and idles the main looper each time so queued replies run; after 20
        // seconds it fails instead of hanging, and task.get rethrows the job's own exception
        // wrapped in an ExecutionException.
        while (!task.isDone()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("no reply within 20 seconds");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }
}
