/*
 * A Robolectric test of JournalActivity. It saves an entry with a unique text dated now and opens
 * the screen. It then polls the activity's pages until one for the same day lists that entry. It
 * fails if no such page appears within about nine seconds.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.utils.DateUtility
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class JournalActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun savedEntryShowsOnItsDay() {
        val journal = dbDataSource.createNewJournal()
        journal.journalContent = "Picnic " + UUID.randomUUID()
        journal.dateGMT = Date()
        dbDataSource.saveModel(journal)
        // The drawer starts the journal with a plain intent.
        val activity = Robolectric.buildActivity(JournalActivity::class.java).setup().get()

        var shown = false
        // Up to 30 passes of 200 ms looper time plus 100 ms sleep, since loading finishes
        // asynchronously.
        for (attempt in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // A match needs both the same calendar day and the exact text, so other entries on
            // that day do not count.
            shown = activity.getOutterContentData().any { page ->
                DateUtility.areSameDay(page.date, journal.dateGMT) && page.list.any { it is Journal && it.journalContent == journal.journalContent }
            }
            if (shown) break
            Thread.sleep(100)
        }
        assertTrue(shown)
    }
}
