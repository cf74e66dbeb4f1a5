/*
 * Robolectric test helpers. startMainActivity prepares what the app gets from a real device and
 * then creates, starts and resumes MainActivity. waitFor and idle advance the paused main looper
 * in 50 ms steps, sleeping briefly at each step so network and player threads can post their
 * results. waitFor gives up after 400 steps, about 20 seconds of looper time.
 */
package com.o16i.languagereadingbooks;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out, and moves the fake clock until a
 * condition holds, since work on other threads shows only as the clock moves.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static ActivityController<MainActivity> startMainActivity() {
        // On a device Retrofit finds Android by the VM's name and calls back on the main thread.
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // The class is loaded now, while the VM name is swapped, because Retrofit chooses its
            // platform once when the class initialises and later uses reuse that choice. The
            // finally block restores the original name even if loading fails.
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
        // Picasso gets its context from this provider, which Robolectric does not create by
        // itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each step, so one that is already true costs no time. At
        // most 400 steps of 50 ms are taken.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Moves the fake clock by millis, in steps that give other threads real time to run. */
    public static void idle(long millis) {
        // Rounds up to whole 50 ms steps: idle(100) takes two steps, idle(1) takes one and idle(0)
        // takes none. The 5 ms real sleep at each step lets background threads catch up.
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
