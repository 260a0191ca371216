/*
 * Tests LocationMapActivity with a Geocoder shadow that answers every lookup with one address
 * whose street is Main Street, so saved addresses are known in advance. Before each test a new
 * member with location sharing on becomes the selected member and fine location is granted; after
 * it the earlier selection is restored. newMember writes members with unique names and, when given
 * a latitude, a stored position. pinOf finds a member's pin on the activity's map by the
 * FamilyMember kept in each marker's tag. One test feeds a GPS fix before the map is ready; the
 * other checks the request button of a member asked recently.
 */
package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.widget.Button
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.LocationSharingManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Date
import java.util.Locale

/**
 * The shadow is registered for the whole class, so every Geocoder call in these tests reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocationMapActivityTest.StreetOnlyGeocoder::class])
class LocationMapActivityTest {

    /** A geocoder that knows the street of every place but no house number. */
    @Implements(Geocoder::class)
    class StreetOnlyGeocoder {
        /**
         * Always one address at the asked coordinates, with only the thoroughfare set and no house
         * number, whatever maxResults is.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply { this.latitude = latitude; this.longitude = longitude; thoroughfare = "Main Street" })
    }

    private val app = RuntimeEnvironment.getApplication()
    private val db = DBDataSource.getInstance(app)
    private val localDataSource = LocalDataSource.getInstance(app)
    private var previousSelected: String? = null

    /**
     * With a null latitude the member has no position; otherwise status 3, the given latitude and
     * a fixed longitude of -74.2 are stored. The id from saveModel is written back so pins can be
     * matched to it.
     */
    private fun newMember(name: String, latitude: Double?): FamilyMember {
        val member = db.createNewFamilyMember()
        member.memberName = "$name ${System.nanoTime()}"
        member.birthday = Date(0)
        member.shareLocation = 1
        if (latitude != null) {
            member.locationStatus = 3
            member.locationLatitude = latitude
            member.locationLongitude = -74.2
        }
        member._id = db.saveModel(member)
        return member
    }

    @Before
    fun signInAMemberWhoSharesLocation() {
        previousSelected = localDataSource.selectedFamilyMemberId
        localDataSource.selectedFamilyMemberId = newMember("Me", null)._id
        // Granting fine location on the application shadow lets the activity read locations
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun restoreTheSelectedMember() {
        localDataSource.selectedFamilyMemberId = previousSelected
    }

    private fun pinOf(activity: LocationMapActivity, member: FamilyMember): Marker? {
        // Reads the map's private markers field by reflection and matches pins by the _id of the
        // FamilyMember in each tag.
        @Suppress("UNCHECKED_CAST")
        val markers = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(activity.googleMap) as List<Marker>
        return markers.firstOrNull { (it.tag as FamilyMember)._id == member._id }
    }

    @Test
    fun aFixBeforeTheMapIsLaidOutIsSavedWithItsStreetAndPinnedOnceTheMapShows() {
        // Not yet visible, so the map has had no layout and is not ready.
        val controller = Robolectric.buildActivity(LocationMapActivity::class.java).create().start().resume()
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Enables GPS, the provider the simulated fix below is reported from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.5
            longitude = -74.2
            time = System.currentTimeMillis()
        })
        val id = localDataSource.selectedFamilyMemberId
        // The address is written only after the geocoder answers, so it is polled for before it is
        // compared.
        assertTrue(waitFor { db.getFamilyMemberFromDocumentId(id).locationAddress != null })
        assertEquals("Main Street", db.getFamilyMemberFromDocumentId(id).locationAddress)

        // visible() attaches and lays out the window, after which the map can become ready and the
        // fix saved earlier is expected to show as a pin.
        controller.visible()
        assertTrue(waitFor { pinOf(controller.get(), db.getFamilyMemberFromDocumentId(id)) != null })
        controller.pause()
    }

    @Test
    fun aMemberAskedWithinTheTimeLimitCannotBeAskedAgain() {
        val other = newMember("Asked", 40.6)
        // latestMembersRequestDates is shared by all tests, so this entry dated now is removed
        // again in finally.
        LocationSharingManager.latestMembersRequestDates[other._id] = Date()
        try {
            val activity = Robolectric.buildActivity(LocationMapActivity::class.java).setup().get()
            assertTrue(waitFor { pinOf(activity, other) != null })
            // The map hands a tap on the pin to its listener.
            val tap = GoogleMap::class.java.getDeclaredField("onMarkerClickListener").apply { isAccessible = true }.get(activity.googleMap) as GoogleMap.OnMarkerClickListener
            tap.onMarkerClick(pinOf(activity, other)!!)

            // leftButton in the member detail view is the request button; it must show the sent
            // text and not take clicks.
            val request = activity.memberDetailView.findViewById<Button>(R.id.leftButton)
            assertEquals(activity.getString(R.string.location_member_detail_request_sent), request.text)
            assertFalse(request.isClickable)
        } finally {
            LocationSharingManager.latestMembersRequestDates.remove(other._id)
        }
    }
}
