/*
 * Checks VoiceExecutors in two parts. A task from submitVirtual must be interrupted by
 * cancel(true). The OpenAL queue must run its tasks in submission order on a single thread named
 * voxasvoice-openal. That queue must keep running after a task throws an Error, finish its queued
 * work inside shutdownGracefully, and ignore work submitted after shutdown.
 */
package com.ixtetro.voice.concurrency;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VoiceExecutorsTest {
    @Test
    void openAlWorkRunsInOrderOnOneThreadSurvivesFailuresAndFinishesBeforeShutdown() throws Exception {
        List<String> done = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1), interrupted = new CountDownLatch(1);
        Future<?> loop = VoiceExecutors.submitVirtual(() -> {
            started.countDown();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
        });
        // Cancelling only after the task is known to be sleeping ensures that the interrupt lands
        // in the catch block.
        assertTrue(started.await(2, TimeUnit.SECONDS));
        loop.cancel(true);
        assertTrue(interrupted.await(2, TimeUnit.SECONDS), "cancel(true) interrupts the task");

        // This task throws an Error; the twenty tasks after it still finishing shows that the
        // thread survived.
        VoiceExecutors.runOnOpenAl(() -> { throw new UnsatisfiedLinkError("no OpenAL natives"); });
        for (int i = 0; i < 20; i++) {
            int n = i;
            VoiceExecutors.runOnOpenAl(() -> {
                // Each 5 ms sleep keeps about 100 ms of work queued when shutdown starts, so the
                // test shows that shutdown drains it.
                sleep(5);
                done.add(n + " " + Thread.currentThread().getName());
            });
        }
        VoiceExecutors.shutdownGracefully();
        VoiceExecutors.runOnOpenAl(() -> done.add("after shutdown"));

        // Checked straight after the shutdown call, so shutdownGracefully must block until the
        // queue is empty. The throwing task and the task submitted after shutdown add nothing,
        // leaving exactly 20 entries.
        assertEquals(20, done.size(), "queued work finished, later work ignored: " + done);
        for (int i = 0; i < 20; i++) assertEquals(i + " voxasvoice-openal", done.get(i));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
