/*
 * A Robolectric test of FilterButtonActivity. It saves a member with a unique name and opens the
 * screen. It finds the card whose tag is that member, clicks its image and waits out the closing
 * animation. It then checks that LocalDataSource holds that member as the filter and that the
 * activity finishes, and finally clears the filter.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class FilterButtonActivityTest {

    @Test
    fun pickingAMemberFiltersMainByThatMember() {
        val app = RuntimeEnvironment.getApplication()
        val db = DBDataSource.getInstance(app)
        val member = db.createNewFamilyMember()
        member.memberName = "Filter member ${System.nanoTime()}"
        member.birthday = Date(0)
        member.ordering = -1
        val id = db.saveModel(member)
        val activity = Robolectric.buildActivity(FilterButtonActivity::class.java).setup().get()

        val root = activity.findViewById<RelativeLayout>(R.id.rootLayout)
        // Cards are direct children of the root layout, each tagged with its FamilyMember. first
        // throws if no card carries the saved id.
        val card = (0 until root.childCount).map { root.getChildAt(it) }
            .first { (it.tag as? FamilyMember)?._id == id } as ViewGroup
        card.findViewById<View>(R.id.imageView).performClick()
        // The buttons fold back into the main button before the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(id, LocalDataSource.getInstance(app).filterMemberId)
        assertTrue(activity.isFinishing)
        // Clears the process-wide filter so later tests start unfiltered. It runs only if the
        // assertions above pass.
        LocalDataSource.getInstance(app).filterMemberId = ""
    }
}
