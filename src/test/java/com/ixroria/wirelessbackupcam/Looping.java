package com.ixroria.wirelessbackupcam;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where the worker threads' messages land, until a condition holds. */
final class Looping {
    /**
     * Returns false on timeout instead of failing. until(() -> false, n) is a plain wait that
     * still delivers messages.
     */
    static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            // The sleep leaves the worker threads time to run between idles.
            Thread.sleep(10);
        }
        return false;
    }
}
