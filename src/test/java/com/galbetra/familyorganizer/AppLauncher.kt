package com.galbetra.familyorganizer

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command (not a test: surefire skips the name). It does the host's part as a
 * launcher would: starts the manifest's launcher intent, follows each activity the app starts,
 * lets the main looper's clock run, and prints the text that the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        var quietSeconds = 0
        while (quietSeconds < 10) {
            if (intent != null) {
                val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
                println("> " + activityClass.simpleName)
                activity = Robolectric.buildActivity(activityClass, intent).setup().get()
                quietSeconds = 0
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
            intent = shadowOf(activity).nextStartedActivity
            quietSeconds++
        }
        println("Screen of " + activity!!.javaClass.simpleName + ":")
        printShownText(activity.window.decorView)
    }

    private fun printShownText(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printShownText(view.getChildAt(i))
    }
}
