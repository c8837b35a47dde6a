/*
 * Builds the plugin's worker threads. One is a looper thread that re-enters its message loop after
 * a failure; the other is a thread factory for executors whose daemon threads it names, runs at
 * lowered priority and logs failures from.
 */
package com.obsalia.royal.video;

import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread constructors for the plugin's own threads. A failure could otherwise leave one such thread gone and the media that relied on it wedged, with nothing reported.
 */
final class RvpThreads {

    private RvpThreads() {}

    /** A thread running {@code name}'s message loop that survives a failure raised inside one. */
    static HandlerThread looper(final String name, final Uncaught uncaught) {
        HandlerThread thread = new HandlerThread(name) {
            @Override protected void onLooperPrepared() {
                for (;;) {
                    try {
                        // loop returns only once the looper quits, which ends the thread; a
                        // throwable from a handled message unwinds out of it, is reported, and the
                        // loop resumes on the same queue.
                        Looper.loop();
                        return;
                    } catch (Throwable t) {
                        try {
                            Log.e("RoyalVideo", "Uncaught on " + name, t);
                            // The optional callback lets the owner react, and it runs on this
                            // thread.
                            if (uncaught != null) uncaught.onUncaught(t);
                        } catch (Throwable ignored) {
                            // even the report failed; go back to the loop rather than let the thread die silently
                        }
                    }
                }
            }
        };
        thread.start();
        return thread;
    }

    /** A daemon-thread factory that reports an uncaught failure instead of vanishing. */
    static ThreadFactory named(final String name) {
        // Each factory has its own counter, so threads are named name-1, name-2 and so on.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override public Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(new Runnable() { @Override public void run() {
                    try {
                        // The priority is set from inside the new thread because setThreadPriority
                        // without a thread id applies to the calling thread.
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable ignored) {
                        // the pool still has to do its job at normal priority
                    }
                    runnable.run();
                }}, name + "-" + count.incrementAndGet());
                // Daemon status means an idle pool does not keep the JVM from exiting.
                thread.setDaemon(true);
                // Report a failure escaping a task instead of letting the worker die silently.
                thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override public void uncaughtException(Thread thread, Throwable t) {
                        try {
                            Log.e("RoyalVideo", "Uncaught on " + thread.getName(), t);
                        } catch (Throwable ignored) {
                        }
                    }
                });
                return thread;
            }
        };
    }

    interface Uncaught { void onUncaught(Throwable t); }
}
