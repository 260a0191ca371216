package com.galbetra.familyorganizer.Activities

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper 200 ms of its clock at a time, with 100 ms of real time between for the
 * background threads, until the condition holds: at most the given number of steps.
 */
internal fun waitFor(steps: Int = 30, condition: () -> Boolean): Boolean {
    for (step in 0 until steps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        if (condition()) return true
        Thread.sleep(100)
    }
    return false
}
