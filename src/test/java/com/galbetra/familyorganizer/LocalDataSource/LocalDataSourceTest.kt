/*
 * Checks two behaviours of the LocalDataSource singleton against Robolectric's application. The
 * selected member id is kept under one shared-preferences key and cleared by null. mustShowAds
 * turns false only for a stored purchase that expires after now and matches this recipient.
 */
package com.galbetra.familyorganizer.LocalDataSource

import com.galbetra.familyorganizer.Models.PurchaseModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LocalDataSourceTest {
    private val localDataSource = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())

    @Test
    fun selectedMemberIsStoredInTheAppPreferencesAndNullRemovesIt() {
        localDataSource.selectedFamilyMemberId = "member-1"

        val preferences = localDataSource.sharedPreferences
        // Reading the raw key shows that the setter writes to the preferences themselves.
        assertEquals("member-1", preferences.getString("selected_family_member_doc_id", null))
        assertEquals("member-1", localDataSource.selectedFamilyMemberId)

        localDataSource.selectedFamilyMemberId = null
        assertNull(localDataSource.selectedFamilyMemberId)
        // Setting null removes the key rather than storing an empty value.
        assertFalse(preferences.contains("selected_family_member_doc_id"))
    }

    @Test
    fun adsStayUnlessAStoredPurchaseRunsPastNowForThisRecipient() {
        // Ads are expected before this test stores any purchase.
        assertTrue(localDataSource.mustShowAds())

        val purchase = PurchaseModel()
        // 86,400,000 ms is one day, so this purchase expires a day after now.
        purchase.expirationDate = Date(System.currentTimeMillis() + 86_400_000L)
        localDataSource.setPurchaseModelObject(purchase)
        assertFalse(localDataSource.mustShowAds())

        purchase.doesRecipientCorrespondsToPurchaseUDID = false
        // Each change is followed by another setPurchaseModelObject call, so every check reads the
        // purchase as last stored.
        localDataSource.setPurchaseModelObject(purchase)
        assertTrue(localDataSource.mustShowAds())

        purchase.doesRecipientCorrespondsToPurchaseUDID = true
        // An expiry one second in the past brings ads back even though the recipient matches
        // again.
        purchase.expirationDate = Date(System.currentTimeMillis() - 1000L)
        localDataSource.setPurchaseModelObject(purchase)
        assertTrue(localDataSource.mustShowAds())
    }
}
