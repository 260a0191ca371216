package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {

    @Test
    fun newInstallGoesFromTheSplashToTheFirstRunScreen() {
        // Other tests in this JVM share the preferences: put back a new install's state.
        val localDataSource = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())
        localDataSource.passcodeSelection = false
        localDataSource.hasPassedInitialSetup = false
        localDataSource.hasPassedInitialCreateMember = false
        val startActivity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        var next: Intent? = null
        // The splash waits on the main looper's clock; the image patch runs on a background thread.
        for (second in 0 until 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            next = shadowOf(startActivity).nextStartedActivity
            if (next != null) break
            Thread.sleep(100)
        }
        assertEquals(InitialSetupActivity::class.java.name, next?.component?.className)
    }
}
