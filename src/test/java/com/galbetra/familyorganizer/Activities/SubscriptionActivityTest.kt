/*
 * Checks that tapping upgrade leaves the app unpaid when no billing service answers:
 * SubscriptionActivity shows a fragment tagged "Error Dialog", and LocalDataSource.mustShowAds()
 * still returns true.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.view.View
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {

    @Test
    fun upgradeWithoutPlayBillingShowsTheErrorAndStaysUnpaid() {
        // Main's drawer starts it with a plain intent; no Play Store app answers here.
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.upgradePremiumButton).performClick()
        // Idling runs whatever the click posted to the main looper before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle()

        // The lookup goes by tag, so it only finds the dialog if it was shown with the tag "Error
        // Dialog".
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Error Dialog"))
        assertTrue(LocalDataSource.getInstance(RuntimeEnvironment.getApplication()).mustShowAds())
    }
}
