package com.ixtetro.voice.concurrency;

import com.ixtetro.voice.IxtetroVoice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Threads the client audio runs on: one OpenAL thread for every AL call, and virtual threads for
 * the long-running capture and playback loops.
 */
public final class VoiceExecutors {
    /**
     * Exactly one thread, so AL tasks run one at a time in the order they were queued. VoiceEngine
     * keeps its source table unlocked because of this.
     */
    private static final ExecutorService OPENAL = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "voxasvoice-openal");
        thread.setDaemon(true);
        return thread;
    });
    private static final ExecutorService VIRTUAL = Executors.newThreadPerTaskExecutor(
            Thread.ofVirtual().name("voxasvoice-audio-", 0).factory());

    private VoiceExecutors() {}

    /**
     * Queues an AL task and returns at once. A task that throws (a missing OpenAL native throws an
     * Error) is logged and does not stop the thread. After shutdown the task is ignored.
     */
    public static void runOnOpenAl(Runnable task) {
        try {
            OPENAL.execute(() -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    IxtetroVoice.LOGGER.warn("OpenAL task failed", t);
                }
            });
        } catch (RejectedExecutionException e) {
            IxtetroVoice.LOGGER.debug("OpenAL executor stopped; task ignored");
        }
    }

    /**
     * Runs a task on its own virtual thread. cancel(true) on the returned Future interrupts that
     * thread.
     */
    public static Future<?> submitVirtual(Runnable task) {
        return VIRTUAL.submit(task);
    }

    /**
     * Lets the AL tasks already queued (such as the OpenAL shutdown) finish, then stops both
     * executors. The wait is bounded because the game is exiting.
     */
    public static void shutdownGracefully() throws InterruptedException {
        OPENAL.shutdown();
        if (!OPENAL.awaitTermination(2, TimeUnit.SECONDS)) {
            OPENAL.shutdownNow();
        }
        VIRTUAL.shutdownNow();
        VIRTUAL.awaitTermination(1, TimeUnit.SECONDS);
    }
}
