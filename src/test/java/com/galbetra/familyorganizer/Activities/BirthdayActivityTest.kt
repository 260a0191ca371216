/*
 * Builds BirthdayActivity with a family member, as MainActivity would, and checks the greeting,
 * which combines the member's name with an ordinal age.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import kotlinx.android.synthetic.main.activity_birthday.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BirthdayActivityTest {

    @Test
    fun greetingNamesTheMemberAndTheirAge() {
        val member = DBDataSource.getInstance(RuntimeEnvironment.getApplication()).createNewFamilyMember()
        member.memberName = "Anna"
        val born = Calendar.getInstance()
        // The birthday is exactly 21 years before today, so the age is 21 and the expected text
        // says "21st".
        born.add(Calendar.YEAR, -21)
        member.setBirthday(born.time)
        // As MainActivity starts it for a birthday item.
        val intent = Intent(RuntimeEnvironment.getApplication(), BirthdayActivity::class.java)
        intent.putExtra("family_member", member)

        val activity = Robolectric.buildActivity(BirthdayActivity::class.java, intent).setup().get()
        // Idles the main looper so any posted work that fills the text view has run before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Happy 21st Birthday Anna!", activity.birthdayTextView.text.toString())
    }
}
