// Stand-in host part (not part of the game): the game's loop of 20 ticks a second, shared by the launchers.
package standin.host;

import java.util.function.BooleanSupplier;

final class TickLoop {
    private TickLoop() {
    }

    /**
     * Runs the tick every 50 ms while {@code running} holds, catching up after a short lag and starting afresh after
     * one of over a second. Returns early when the thread is interrupted.
     */
    static void run(BooleanSupplier running, Runnable tick) {
        long next = System.nanoTime();
        while (running.getAsBoolean()) {
            tick.run();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime();
            }
        }
    }
}
