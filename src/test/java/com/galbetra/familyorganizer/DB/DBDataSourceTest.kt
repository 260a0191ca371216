/*
 * Saves one family member through the shared DBDataSource and checks that it reads back unchanged,
 * both from the member list built without bitmaps and by its document id.
 */
package com.galbetra.familyorganizer.DB

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class DBDataSourceTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun savedFamilyMemberIsReadBackThroughTheMemberView() {
        val member = dbDataSource.createNewFamilyMember()
        member.memberName = "Alice"
        member.memberRole = "Mom"
        member.birthday = GregorianCalendar(1990, Calendar.MAY, 17).time
        member.ordering = 1
        val id = dbDataSource.saveModel(member)

        // single fails when no row or more than one row carries this id, so a duplicated save
        // would also fail here.
        val stored = dbDataSource.allfamilyMembersWithoutBitmapInList.single { it._id == id }
        assertEquals("Alice", stored.memberName)
        assertEquals("Mom", stored.memberRole)
        // The test expects 5 for Calendar.MAY (which is 4), so the stored birthday parts are read
        // as one-based months.
        assertEquals(listOf(1990, 5, 17), listOf(stored.dobYear.toInt(), stored.dobMonth.toInt(), stored.dobDay.toInt()))
        assertEquals(1, stored.ordering.toInt())
        assertEquals("Alice", dbDataSource.getFamilyMemberFromDocumentId(id).memberName)
    }
}
