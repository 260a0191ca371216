/*
 * Shows family members on a map: members whose location is known and shared get a photo marker,
 * and the rest fill a horizontal strip from which a location can be requested or sharing turned
 * on. Member data flows from DBDataSource into setupMembersAndMarkers, which keeps the markers
 * list and membersWithoutLocation in step, and layoutViews then shows or hides the denied overlay,
 * the strip and its gradient to match. Between onResume and onPause the activity receives fixes
 * for currentMember on a HandlerThread, geocodes them on a background executor, and saves them and
 * redraws on the main thread. A Couchbase pull listener schedules a delayed redraw after each
 * replication pass. Nothing touches the map until the map-ready callback's first layout assigns
 * googleMap, and tapping a marker slides up a detail panel with request and directions buttons.
 */
package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.animation.Animator
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.couchbase.lite.replicator.Replication
import com.couchbase.lite.replicator.ReplicationState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.galbetra.familyorganizer.DB.CouchbaseManager
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.Managers.LocationSharingManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.RoundedLinearLayout
import com.galbetra.familyorganizer.utils.SLViewUtils
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Implements the permission callback so the fine-location request made in onCreate can start
 * location updates as soon as it is granted.
 */
class LocationMapActivity : AppCompatActivity(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * The member this device reports a location for, taken from the database's selected member in
     * onCreate. While it is null, fixes are geocoded but nothing is saved, and both request
     * buttons return without sending.
     */
    private var currentMember: FamilyMember? = null
    /**
     * Request code given to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult. It is never reassigned, so it stays 0.
     */
    private var REQUEST_PERMISSION_LOCATION_FINE = 0
    /**
     * Request code for the system app-settings screen. onActivityResult retries location retrieval
     * for any result carrying this code.
     */
    private var APPLICATION_SETTINGS_REQUEST_CODE = 0
    /**
     * Main-thread handler that holds the one pending delayed refresh after a replication pass. The
     * handler is replaced on each pass, after its queue has been cleared.
     */
    private var couchbaseUpdateHandler: Handler? = null
    /**
     * Looper thread on which fused-location callbacks arrive. It is created in
     * retrieveLocationForCurrentMember and quit there or in onPause.
     */
    private var locationThread: HandlerThread? = null
    /**
     * Assigned in onCreate before getMapAsync, so the map-ready callback can read its view.
     */
    lateinit var mapFragment: SupportMapFragment
    lateinit var googleMap: GoogleMap
    lateinit var memberRecyclerView: RecyclerView
    /**
     * Loading overlay, looked up lazily by its ViewStub id on the first request tap. Setting a
     * ViewStub VISIBLE inflates it the first time, and later visibility changes on the stub are
     * passed to the inflated view.
     */
    private var loadingOverlay: View? = null
    lateinit var bottomGradientView: View

    /**
     * Detail panel inflated from its ViewStub on the first marker tap. It is checked with
     * isInitialized because the stub leaves the hierarchy once inflated and cannot be found again.
     */
    lateinit var memberDetailView: View

    /**
     * Members shown in the bottom strip, meaning those without location data or without sharing
     * allowed. Rebuilt in place by setupMembersAndMarkers and read directly by
     * MembersRecyclerAdapter.
     */
    private val membersWithoutLocation: MutableList<FamilyMember> = ArrayList()
    /**
     * One marker per member shown on the map, with the member object stored as the marker tag. The
     * tag is how setupMembersAndMarkers finds an existing marker for a member.
     */
    private val markers: MutableList<Marker> = ArrayList()

    /**
     * Intent extra key. When the caller passes true, onCreate asks for fine location permission.
     */
    companion object {
        const val SHOULD_REQUEST_PERMISSION = "SHOULD_REQUEST_PERMISSION"
    }

    /**
     * Receives fused-location fixes on locationThread's looper. Each fix is geocoded off that
     * thread, and a fix is saved for currentMember only when geocoding yields an address. A failed
     * lookup or an empty result drops the fix, and nothing is stored.
     */
    private val currentMemberLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // A weak reference lets the executor task run on without keeping a finished activity
            // alive. Once the activity is gone, no Geocoder is built and the address stays null.
            val weakLocationActivity = WeakReference(this@LocationMapActivity)

            // Only the most recent fix in the batch is used.
            val location = locationResult.lastLocation

            // Geocoder lookups block, so they run on the lightweight background executor rather
            // than on the location thread or the UI thread.
            DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute {
                var address: Address? = null
                try {
                    val geocoder: Geocoder? = weakLocationActivity?.get()?.let {
                        Geocoder(it)
                    }
                    // Asks for at most one address. An empty result makes first() throw, and the
                    // catch below swallows that along with any geocoder error, leaving address
                    // null.
                    geocoder?.getFromLocation(location.latitude, location.longitude, 1)?.first()?.let {
                        address = it
                    }
                } catch (error: Exception) {
                }
                // Model writes and marker changes happen on the main thread, which is where
                // setupMembersAndMarkers touches googleMap and the adapter.
                address?.let { finalAddress ->
                    Handler(Looper.getMainLooper()).post {
                        // The member is updated in place and then saved. The stored latitude and
                        // longitude are those of the geocoded address, not of the raw fix.
                        currentMember?.apply {
                            locationStatus = 3
                            locationDate = Date()

                            locationLatitude = finalAddress.latitude
                            locationLongitude = finalAddress.longitude

                            locationCountry = finalAddress.countryName
                            locationCountryCode = finalAddress.countryCode

                            // Builds the street line from the house number and street name,
                            // skipping nulls. For example "12" and "Main St" give "12 Main St",
                            // only "Main St" gives "Main St", and neither gives an empty string.
                            locationAddress = listOfNotNull(finalAddress.subThoroughfare, finalAddress.thoroughfare).joinToString(" ")
                            locationCity = finalAddress.locality
                            locationState = finalAddress.adminArea
                            locationZip = finalAddress.postalCode

                            DBDataSource.getInstance(weakLocationActivity.get()).saveModel(this)
                        }
                        // Redraws so the current member's marker moves or appears. Before the
                        // map's first layout this returns without doing anything.
                        this@LocationMapActivity.setupMembersAndMarkers()
                    }
                }
            }
        }
    }

    /**
     * Runs once the map object exists, but defers all map work until the fragment's view has been
     * laid out. newLatLngBounds in showAllMarkers needs a measured map size.
     */
    private val mapReadyCallback = object : OnMapReadyCallback {
    override fun onMapReady(googleMap: GoogleMap) {
        // Waits for the next global layout of the map view, so the bounds camera update has real
        // dimensions to fit the markers into.
        mapFragment.view?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removed at once so later layouts, such as those caused by the detail panel, do not
            // re-run the setup and reset the camera.
            mapFragment.view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            // showAllMarkers reads this lateinit field, so it must not run before this assignment;
            // setupMembersAndMarkers does nothing until then.
            this@LocationMapActivity.googleMap = googleMap

            // Hides the map toolbar that the map would otherwise show with a selected marker.
            googleMap.uiSettings?.isMapToolbarEnabled = false

            // Tapping a marker opens the detail panel for the member in its tag and zooms to it.
            // Markers without a FamilyMember tag only zoom.
            googleMap.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
                override fun onMarkerClick(marker: Marker): Boolean {
                    (marker.tag as? FamilyMember)?.let { handleMemberMarkerClick(it) }
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 15f))
                    // Returning true consumes the tap, so the map's default marker behaviour is
                    // replaced by the camera animation above.
                    return true
                }
            })

            // Order matters. Markers and the strip list must be built before layoutViews counts
            // them, and before showAllMarkers fits the camera to them.
            this@LocationMapActivity.setupMembersAndMarkers()
            this@LocationMapActivity.layoutViews()

            // Jumps straight to the bounds of all markers, without animation, for the first view.
            this@LocationMapActivity.showAllMarkers(false)
        }
        })
    }
    }

    /**
     * Listens to the Couchbase pull replication registered in onResume and removed in onPause. It
     * refreshes the map after each finished pull pass, so member changes from other devices
     * appear.
     */
    private val cbPullListener = object : Replication.ChangeListener {
        override fun changed(event: Replication.ChangeEvent?) {
            // Acts only on a RUNNING to IDLE transition with idle status, which is the end of a
            // pull pass. Other events are ignored.
            if (event?.status == Replication.ReplicationStatus.REPLICATION_IDLE
                    && event.transition?.source == ReplicationState.RUNNING
                    && event.transition?.destination == ReplicationState.IDLE) {
                // Debounces the refresh. Each qualifying event cancels the pending refresh and
                // schedules a new one 2000 ms later. For example, passes ending at 0 s and 1.5 s
                // give a single refresh at 3.5 s.
                couchbaseUpdateHandler?.removeCallbacksAndMessages(null)
                couchbaseUpdateHandler = Handler(Looper.getMainLooper())
                couchbaseUpdateHandler?.postDelayed({
                    this@LocationMapActivity.setupMembersAndMarkers()
                    this@LocationMapActivity.layoutViews()
                }, 2000)
            }
        }

    }

    /**
     * Finds the views, reads the selected member and sets up the strip adapter. It then starts
     * loading the map, and finally may request permission. The members and markers themselves wait
     * for the map-ready callback.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_map)
        val toolbar = findViewById<Toolbar>(R.id.locationToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)

        bottomGradientView = findViewById(R.id.bottomGradientView)
        memberRecyclerView = findViewById(R.id.memberRecyclerView)

        // get selected member as the current member
        val dbDataSource = DBDataSource.getInstance(this)
        // The database's selected member becomes currentMember. When there is none, currentMember
        // stays null.
        val selectedMember: FamilyMember? = dbDataSource.selectedFamilyMemberWithBitmap
        if (selectedMember != null) {
            currentMember = selectedMember
        }

        // Must follow the memberRecyclerView lookup above, since the lateinit field is used
        // immediately.
        setupMembersRecyclerView()

        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(mapReadyCallback)

        // Request location permission if needed
        val intent: Intent? = getIntent()
        // Asks for permission only when the caller set the extra to true. A grant is handled in
        // onRequestPermissionsResult.
        if (intent?.hasExtra(SHOULD_REQUEST_PERMISSION) == true && intent.getBooleanExtra(SHOULD_REQUEST_PERMISSION, false) == true) {
            ActivityCompat.requestPermissions(this, arrayOf( Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_PERMISSION_LOCATION_FINE)
        }
    }

    /**
     * Registration here pairs with the removal in onPause, so replication events and location
     * fixes arrive only while the activity is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        CouchbaseManager.getInstance(this).mPull.addChangeListener(cbPullListener)

        // Returns without doing anything when fine location has not been granted.
        this.retrieveLocationForCurrentMember()
    }

    override fun onPause() {
        super.onPause()

        // Mirrors onResume. The pull listener is removed and location updates are stopped before
        // the thread they are delivered on is quit.
        CouchbaseManager.getInstance(this).mPull.removeChangeListener(cbPullListener)

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.removeLocationUpdates(currentMemberLocationCallback)
        // quitSafely lets fixes already queued on the thread be handled, then ends its looper.
        locationThread?.quitSafely()
        locationThread = null
    }

    /**
     * The closing slide animation is applied here, so every way of leaving, including
     * onBackPressed(View), gets the reverse of the opening transition set in onCreate.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    // MARK: Shared Database Access

    // Setup members for location viewing and place correct markers on map
    // Called when the map is ready and when member data changes
    internal fun setupMembersAndMarkers() {
        // A fix or a replication update can arrive before the map's first layout; the map-ready
        // callback runs this setup once googleMap is set.
        if (!::googleMap.isInitialized) {
            return
        }
        // get members from DB
        val dbDataSource = DBDataSource.getInstance(this)
        // Rebuilds the strip list from scratch and reconciles markers. A member with location data
        // and sharing allowed has its existing marker moved, or gets a new one if its coordinates
        // are non-null. Every other member goes into the strip and loses any marker it had.
        // Markers are matched to members by comparing each tag with ==.
        val familyMembers: List<FamilyMember?> = dbDataSource.allfamilyMembersAndBitmapInList

        membersWithoutLocation.clear()

        for (member in familyMembers) {
            if (member!!.hasLocationData() && member.locationSharingAllowed()) {
                // verify the member has a marker
                var markerFound = false
                // Linear scan of all markers for each member, so the cost grows with members times
                // markers.
                for (marker: Marker in markers) {
                    if (member == marker!!.tag) {
                        updateMarkerForMember(marker, member)
                        markerFound = true
                        break
                    }
                }

                // A new marker starts with the default pin. Its photo icon is swapped in later by
                // the asynchronous bitmap load.
                if (!markerFound && member.locationLatitude != null && member.locationLongitude != null) {
                    // need member marker
                    val memberMarker: Marker = googleMap.addMarker(
                            MarkerOptions().position(LatLng(member.locationLatitude!!.toDouble(), member.locationLongitude!!.toDouble())))
                    memberMarker.tag = member
                    markers.add(memberMarker)
                    generateMemberMarkerBitmpaAsync(member, memberMarker)
                }
            } else {
                // Add member to select member recycler
                membersWithoutLocation.add(member)

                // Check if marker exists for member and remove
                for (marker: Marker in markers) {
                    // Breaks right after removing, so the loop does not go on iterating the list
                    // it has just changed.
                    if (member == marker!!.tag) {
                        marker.remove()
                        markers.remove(marker)
                        break
                    }
                }
            }
        }

        // The adapter reads membersWithoutLocation directly, so it must be told the list changed.
        // This runs on every refresh, whatever actually changed.
        memberRecyclerView.adapter?.notifyDataSetChanged()
    }

    // Setup any non-map views based on number of valid member locations and selectable members
    // Called when the map is ready and after replication updates
    internal fun layoutViews() {
        // setup correct view based on how many markers on map

        if (markers.size < 1) {
            // With no markers, the denied overlay stub is inflated and its sharing button opens
            // app settings. After the first inflation the stub id is no longer found, and the safe
            // call skips it.
            val deniedViewStub = findViewById<ViewStub>(R.id.deniedViewStub)
            deniedViewStub?.visibility = View.VISIBLE

            val sharingButton = findViewById<Button>(R.id.sharingButton)
            sharingButton?.setOnClickListener {
                this@LocationMapActivity.startApplicationSettingsActivity()
            }
        } else {

            // With at least one marker, the sharing button loses its listener and the overlay is
            // hidden. Before the stub was ever inflated, both lookups return null and nothing
            // happens.
            val sharingButton = findViewById<Button>(R.id.sharingButton)
            sharingButton?.setOnClickListener(null)

            val deniedView = findViewById<View>(R.id.deniedOverlayView)
            deniedView?.visibility = View.INVISIBLE
        }

        // The strip and its gradient are shown together, and only when at least one member has no
        // shown location.
        if (membersWithoutLocation.size < 1) {
            memberRecyclerView.visibility = View.GONE
            bottomGradientView.visibility = View.GONE
        } else {
            memberRecyclerView.visibility = View.VISIBLE
            bottomGradientView.visibility = View.VISIBLE
        }
    }

    /**
     * Starts periodic fixes for the current member. Each call ends any earlier location thread and
     * starts a fresh one, whose looper receives currentMemberLocationCallback.
     */
    internal fun retrieveLocationForCurrentMember() {
        // get fresh location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // Asks for a high-accuracy fix about every 60000 ms, and only when the device has moved at
        // least 5 metres.
        val request = LocationRequest.create()?.apply {
            interval = 60000
            smallestDisplacement = 5f // 5 meters
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        // quitSafely on the previous thread keeps repeated calls, from onResume, the permission
        // result and the settings return, from leaving threads running.
        locationThread?.quitSafely()
        val thread = HandlerThread("MemberLocationHandlerThread")
        thread.start()
        locationThread = thread

        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        fusedLocationClient.requestLocationUpdates(request, currentMemberLocationCallback, thread.looper)
    }

    // Map Helpers
    internal fun showAllMarkers(animated: Boolean) {
        // Fits the camera to all markers with an 80 dp padding. With no markers, build() throws,
        // and the catch leaves the camera where it is. The animated variant takes 250 ms.
        val builder = LatLngBounds.builder()

        for (marker: Marker in markers) {
            builder.include(marker.position)
        }

        try {
            if (animated) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPixels(80, this@LocationMapActivity).toInt()), 250, null)
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPixels(80, this@LocationMapActivity).toInt()))
            }
        } catch (error: Exception) {
        }
    }

    /**
     * Loads the member's photo on the background executor and, if the activity still exists, sets
     * the marker icon on the UI thread. The optional closure is invoked once on whichever path
     * completes: after the icon is set, when the activity is gone, when the bitmap is null, or on
     * load failure.
     */
    private fun generateMemberMarkerBitmpaAsync(member: FamilyMember, marker: Marker, closure: (() -> Unit)? = null) {
        val weakActivity = WeakReference(this@LocationMapActivity)

        DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
            val dbDataSource = DBDataSource.getInstance(applicationContext)
            dbDataSource.getFamilyMemberAttachment(member, object : BitmapLoadListener {
                override fun onCompleted(bitmap: Bitmap?) {
                    bitmap?.also { memberBitmap ->
                        weakActivity.get()?.also { activity ->
                            activity.runOnUiThread {
                                marker.setIcon(BitmapDescriptorFactory.fromBitmap(activity.generateMarkerOptionBitmap(memberBitmap)))
                                closure?.invoke()
                            }
                        } ?: run {
                            closure?.invoke()
                        }
                    } ?: run {
                        closure?.invoke()
                    }
                }

                override fun onFailure(error: String?) {
                    closure?.invoke()
                }
            })
        }
    }

    /**
     * Renders the custom marker layout with the rounded member photo into a bitmap. It is called
     * from runOnUiThread in the loader above, since it inflates and draws views.
     */
    private fun generateMarkerOptionBitmap(memberIcon: Bitmap): Bitmap {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val markerView: View = inflater.inflate(R.layout.view_custom_marker, null)

        val memberBitmap: Bitmap? = DateDataGenerator.makeRoundedBitmap(memberIcon)

        val memberImageView: ImageView = markerView.findViewById(R.id.locationMemberImageView)
        memberImageView.setImageBitmap(memberBitmap)

        // UNSPECIFIED lets the layout take its natural size. The laid-out view then fills the
        // drawing cache that the returned bitmap is made from.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        markerView.layout(0, 0, markerView.measuredWidth, markerView.measuredHeight)
        markerView.isDrawingCacheEnabled = true
        markerView.invalidate()
        markerView.buildDrawingCache(false)
        val returnedBitmap = Bitmap.createBitmap(markerView.drawingCache)

        return returnedBitmap
    }

    /**
     * Moves the marker only when both coordinates are present. The icon is not regenerated here.
     */
    private fun updateMarkerForMember(marker: Marker, member: FamilyMember) {
        if (member.locationLatitude != null && member.locationLongitude != null) {
            val newPosition: LatLng = LatLng(member.locationLatitude!!.toDouble(), member.locationLongitude!!.toDouble())
            marker.position = newPosition
        }
    }

    // User Actions
    private fun handleMemberRecyclerItemClick(view: View) {
        // getChildAdapterPosition returns -1 for a view with no adapter position. The try below
        // covers the case where the list shrank since the item was bound.
        val position: Int = memberRecyclerView.getChildAdapterPosition(view)
        if (position != -1) {

            var selectedMember: FamilyMember? = null

            try {
                selectedMember = membersWithoutLocation[position]
            } catch (e: Exception) {
                // do nothing, selected member will be null
            }

            // Re-checks the member's state, since the list can be out of date. A member who has
            // never logged in gets an explanatory dialog, and any other member gets the bottom
            // sheet.
            if (selectedMember != null && (!selectedMember.hasLocationData() || !selectedMember.locationSharingAllowed())) {
                if (!selectedMember.hasLoggedIn()) {
                    LocationSharingManager.buildNotLoggedInAlertDialog(WeakReference(this@LocationMapActivity), selectedMember).show()
                } else {
                    presentBottomSheetRequest(selectedMember)
                }
            }
        }
    }

    internal fun handleMemberMarkerClick(member: FamilyMember) {
        presentMemberDetailView(member)
    }

    // Member Detail View
    fun presentMemberDetailView(member: FamilyMember) {
        // The panel is 126 dp tall for the current member and 166 dp for others, matching the two
        // buttons hidden below for the current member.
        val viewHeight = dpToPixels(if (member == currentMember) 126 else 166, this@LocationMapActivity)

        if (!::memberDetailView.isInitialized) {
            val memberDetailViewStub = findViewById<ViewStub>(R.id.memberDetailViewStub)
            memberDetailView = memberDetailViewStub.inflate()
        }

        //check time outs
        val lastLocationRequestDate = LocationSharingManager.latestMembersRequestDates[member._id]
        // The left button shows its "sent" state while less than REQUEST_TIME_LIMIT milliseconds
        // have passed since the last request sent to this member from this screen. Otherwise, or
        // with no recorded request, it offers a check-in request.
        if (lastLocationRequestDate != null) {
            if (Date().time - lastLocationRequestDate.time < LocationSharingManager.REQUEST_TIME_LIMIT) {
                memberDetailView.findViewById<Button>(R.id.leftButton).backgroundTintList = this.resources.getColorStateList(R.color.gray3)
                memberDetailView.findViewById<Button>(R.id.leftButton).text = this.resources.getString(R.string.location_member_detail_request_sent)
                memberDetailView.findViewById<Button>(R.id.leftButton).setTextColor(this.resources.getColor(R.color.colorPrimaryWeb))
                memberDetailView.findViewById<Button>(R.id.leftButton).isClickable = false
            } else {
                memberDetailView.findViewById<Button>(R.id.leftButton).backgroundTintList = this.resources.getColorStateList(R.color.colorPrimaryLocation)
                memberDetailView.findViewById<Button>(R.id.leftButton).text = this.resources.getString(R.string.location_member_detail_request_check_in)
                memberDetailView.findViewById<Button>(R.id.leftButton).setTextColor(this.resources.getColor(R.color.white))
                memberDetailView.findViewById<Button>(R.id.leftButton).isClickable = true
            }
        } else {
            memberDetailView.findViewById<Button>(R.id.leftButton).backgroundTintList = this.resources.getColorStateList(R.color.colorPrimaryLocation)
            memberDetailView.findViewById<Button>(R.id.leftButton).text = this.resources.getString(R.string.location_member_detail_request_check_in)
            memberDetailView.findViewById<Button>(R.id.leftButton).setTextColor(this.resources.getColor(R.color.white))
            memberDetailView.findViewById<Button>(R.id.leftButton).isClickable = true
        }

        // left button click. Setting a listener makes a view clickable again, so the state chosen
        // above is put back after it.
        val leftButtonClickable = memberDetailView.findViewById<Button>(R.id.leftButton).isClickable
        // Sends a notification-style request from currentMember to the tapped member on a
        // background thread, with the loading overlay shown meanwhile. On success the send time is
        // recorded, which starts the timeout checked above, and the button is put into its "sent"
        // state.
        memberDetailView.findViewById<Button>(R.id.leftButton).setOnClickListener {
            if (currentMember == null) {
                return@setOnClickListener
            }

            if (loadingOverlay == null) {
                // The ViewStub is kept as the overlay. Making it VISIBLE inflates the overlay
                // layout the first time.
                loadingOverlay = findViewById(R.id.loadingOverlayViewStub)
            }
            loadingOverlay?.visibility = View.VISIBLE

            val weakActivity = WeakReference(this@LocationMapActivity)

            DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                // The call returns a pair of success flag and message. The message is shown in the
                // failure dialog.
                val sendRequestPair = LocationSharingManager.sendLocationRequestNotification(currentMember!!, member)

                // The result reaches the UI only if the activity is still reachable through the
                // weak reference. Otherwise it is dropped, and the overlay stays as it was.
                weakActivity.get()?.also { location ->
                    location.runOnUiThread {
                        location.loadingOverlay?.visibility = View.GONE

                        if (sendRequestPair.first == false) {
                            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                            builder.setTitle("Location Request Failed")
                            builder.setMessage(sendRequestPair.second)
                            builder.setCancelable(true)
                            builder.setPositiveButton("OK", null)
                            builder.create().show()
                        } else {
                            // success
                            LocationSharingManager.latestMembersRequestDates[member._id] = Date()
                            location.memberDetailView.findViewById<Button>(R.id.leftButton).backgroundTintList = location.resources.getColorStateList(R.color.gray3)
                            location.memberDetailView.findViewById<Button>(R.id.leftButton).text = location.resources.getString(R.string.location_member_detail_request_sent)
                            location.memberDetailView.findViewById<Button>(R.id.leftButton).setTextColor(location.resources.getColor(R.color.colorPrimaryWeb))
                            location.memberDetailView.findViewById<Button>(R.id.leftButton).isClickable = false
                        }
                    }
                }
            }
        }

        memberDetailView.findViewById<Button>(R.id.leftButton).isClickable = leftButtonClickable

        // right button click
        memberDetailView.findViewById<Button>(R.id.rightButton).setOnClickListener {
            // Builds a geo URI that centres on the member and drops a pin there. For example, 51.5
            // and -0.1 give "geo:51.5,-0.1?q=51.5,-0.1".
            val uri: Uri = Uri.parse("geo:" + member.locationLatitude!!.toDouble() + "," + member.locationLongitude!!.toDouble() +
                            "?q=" + member.locationLatitude!!.toDouble() + "," + member.locationLongitude!!.toDouble())

            val mapIntent: Intent = Intent(Intent.ACTION_VIEW, uri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // The maps app is launched only when the check on the package-restricted intent
            // returns true. Otherwise the tap does nothing.
            if (SLViewUtils.doesImplicitActivityExist(applicationContext, mapIntent)) {
                startActivity(mapIntent)
            }
        }

        // close icon click
        memberDetailView.findViewById<ImageView>(R.id.closeImageView).setOnClickListener {
            // Zooms back out to all markers and slides the panel down by its full height,
            // reversing the slide-in below.
            showAllMarkers(true)

            memberDetailView.animate()
                    .translationYBy(viewHeight)
                    .setInterpolator(OvershootInterpolator(1f))
                    .setDuration(250)
                    .start()

            // The strip and gradient fade back in only when there are members to show. Their
            // visibility is restored when the fade ends.
            if (membersWithoutLocation.size > 0) {
                memberRecyclerView.animate()
                        .alpha(1f)
                        .setDuration(100)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                memberRecyclerView.visibility = View.VISIBLE
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }

                        })
                        .start()

                bottomGradientView.animate()
                        .alpha(1f)
                        .setDuration(100)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator) {
                            }

                            override fun onAnimationEnd(animation: Animator) {
                                bottomGradientView.visibility = View.VISIBLE
                            }

                            override fun onAnimationCancel(animation: Animator) {
                            }

                            override fun onAnimationStart(animation: Animator) {
                            }

                        })
                        .start()
            }
        }

        // Profile images
        val weakActivity = WeakReference(this@LocationMapActivity)

        // Loads the member's photo into the panel's rounded image on the UI thread. A null bitmap,
        // or an activity that is already gone, leaves the previous image in place.
        DBDataSource.getInstance(applicationContext).getFamilyMemberAttachment(member, object : BitmapLoadListener {
            override fun onCompleted(bitmap: Bitmap?) {
                bitmap?.also {
                    weakActivity.get()?.also { activity ->
                        activity.runOnUiThread {
                            activity.memberDetailView.findViewById<RoundedLinearLayout>(R.id.roundedMemberImage).background = BitmapDrawable(activity.resources, bitmap)
                        }
                    }
                }
            }

            override fun onFailure(error: String?) {
            }

        })

        // city info
        memberDetailView.findViewById<TextView>(R.id.cityTextView).text = member.locationCity

        // location info text view - ex Today 10:00AM - DeviceName
        val locationDate: Date? = member.locationDate
        // Fills the info line as "time ago - device name". If the time string throws, the line
        // starts with " - ", and a null device name leaves the line ending in "- ". With no
        // location date, the previous member's text stays.
        if (locationDate != null) {
            var locationDateString: String? = null

            try {
                locationDateString = DateUtility.timeAgoString(locationDate)
            } catch (error: Exception) {
            }

            memberDetailView.findViewById<TextView>(R.id.locationInfoTextView).text =
                    (if (locationDateString != null) locationDateString else "") +
                            " - " + if (member.latestDeviceName != null) member.latestDeviceName else ""
        }

        // hide or show sharing location button
        if (member == currentMember)
        {
            // The current member gets no request or directions buttons, which is why the panel is
            // shorter for them.
            memberDetailView.findViewById<Button>(R.id.leftButton).visibility = View.GONE
            memberDetailView.findViewById<Button>(R.id.rightButton).visibility = View.GONE
        }
        else
        {
            memberDetailView.findViewById<Button>(R.id.leftButton).visibility = View.VISIBLE
            memberDetailView.findViewById<Button>(R.id.rightButton).visibility = View.VISIBLE
        }

        // animate in
        memberDetailView.visibility = View.VISIBLE
        // Sets the height for this member, parks the panel one height below its resting place, and
        // animates it up by the same amount to translation 0, with a slight overshoot.
        memberDetailView.layoutParams.height = viewHeight.toInt()
        memberDetailView.translationY = viewHeight

        memberDetailView.animate()
                .translationYBy(-viewHeight)
                .setInterpolator(OvershootInterpolator(1f))
                .setDuration(250)
                .start()

        // Only fades out the strip when it has members. Otherwise layoutViews has already hidden
        // it.
        if (membersWithoutLocation.size > 0) {
            memberRecyclerView.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            memberRecyclerView.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }

                    })
                    .start()

            bottomGradientView.animate()
                    .alpha(0f)
                    .setDuration(100)
                    .setListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            bottomGradientView.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                        }

                    })
                    .start()
        }
    }

    // Location Sharing Alerts
    fun presentBottomSheetRequest(member: FamilyMember) {
        // Reads the selected member again from the database. With none, no sheet is shown.
        val dbDataSource = DBDataSource.getInstance(this@LocationMapActivity)
        val selectedMember: FamilyMember? = dbDataSource.selectedFamilyMemberWithBitmap

        if (selectedMember != null) {
            val bottomSheet: FittedBottomSheetDialog = FittedBottomSheetDialog(this)

            // Tapping yourself offers to turn on sharing. Tapping anyone else offers to send a
            // location request.
            if (member == selectedMember) {
                // Allow location sharing
                bottomSheet.show(arrayOf("Share Location"), "Enable Location Sharing?",
                        object : FittedBottomSheetDialog.FittedBottomSheetInterface {
                            override fun onClick(postion: Int) {
                                if (postion == 0) {
                                    // Marks the member as sharing, saves it and refreshes the map.
                                    // If permission is still missing it opens app settings, and
                                    // the return from settings retries retrieval through
                                    // onActivityResult.
                                    member.shareLocation = 1 // shared
                                    member.backgroundRefreshStatus = 2

                                    DBDataSource.getInstance(this@LocationMapActivity).saveModel(member)
                                    setupMembersAndMarkers()

                                    if (ContextCompat.checkSelfPermission(this@LocationMapActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                        this@LocationMapActivity.startApplicationSettingsActivity()
                                    } else {
                                        this@LocationMapActivity.retrieveLocationForCurrentMember()
                                    }
                                }
                            }
                        })
            } else {
                // Send location request
                bottomSheet.show(arrayOf("Request Location"), "Send Location Request to " + member.memberName,
                        object : FittedBottomSheetDialog.FittedBottomSheetInterface {
                            override fun onClick(postion: Int) {
                                // The sheet shows a single option, so position 0 is the only one
                                // acted on.
                                if (postion == 0) {
                                    if (currentMember == null) {
                                        return
                                    }

                                    if (loadingOverlay == null) {
                                        loadingOverlay = findViewById(R.id.loadingOverlayViewStub)
                                    }
                                    loadingOverlay?.visibility = View.VISIBLE

                                    val weakActivity = WeakReference(this@LocationMapActivity)

                                    DefaultExecutorSupplier.getInstance().forBackgroundTasks().execute {
                                        // Runs off the main thread. Both dialogs are shown only if
                                        // the activity is still reachable afterwards. The failure
                                        // dialog shows the message returned in the pair.
                                        val sendRequestPair = LocationSharingManager.sendLocationRequest(currentMember!!, member)

                                        weakActivity.get()?.also { location ->
                                            location.runOnUiThread {
                                                location.loadingOverlay?.visibility = View.GONE

                                                if (sendRequestPair.first == true) {
                                                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@LocationMapActivity)
                                                    builder.setTitle("Location Request Sent")
                                                    builder.setMessage("Make sure " + member.memberName + " is logged onto the family account and has allowed notifications on their device")
                                                    builder.setCancelable(true)
                                                    builder.setPositiveButton("OK", null)
                                                    builder.create().show()
                                                } else {
                                                    val builder = AlertDialog.Builder(this@LocationMapActivity)
                                                    builder.setTitle("Location Request Failed")
                                                    builder.setMessage(sendRequestPair.second)
                                                    builder.setCancelable(true)
                                                    builder.setPositiveButton("OK", null)
                                                    builder.create().show()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }

    internal fun startApplicationSettingsActivity() {
        // Opens this app's details page in system settings through a "package" URI built from
        // packageName. Any exception from starting it is swallowed, so the tap then does nothing.
        val applicationSettingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        applicationSettingsIntent.setData(Uri.fromParts("package", this.packageName, null))

        try {
            this@LocationMapActivity.startActivityForResult(applicationSettingsIntent, APPLICATION_SETTINGS_REQUEST_CODE)
        } catch (error: Exception) {
        }
    }

    // Toolbar Actions
    fun onBackPressed(v: View) {
        // Takes a View so it can serve as a click handler for a toolbar element. It uses the
        // normal back behaviour, which leads to finish() and its closing animation.
        super.onBackPressed()
    }

    // Member Recycler View
    private fun setupMembersRecyclerView() {
        // A horizontal list for the members in the strip. Its adapter is created once here and
        // afterwards only notified of changes.
        memberRecyclerView.setHasFixedSize(true)
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
        memberRecyclerView.setLayoutManager(layoutManager)

        val adapter: RecyclerView.Adapter<*> = MembersRecyclerAdapter()

        memberRecyclerView.setAdapter(adapter)

        // item decoration
        memberRecyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Item spacing: every item gets 10 dp on the right and 20 dp below. The first item
            // gets 20 dp on the left and the rest get 10 dp, so neighbouring items sit 20 dp apart
            // and the list starts 20 dp from the edge.
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val dividerWidth: Int = dpToPixels(10, this@LocationMapActivity).toInt()
                val startOffset: Int = dpToPixels(20, this@LocationMapActivity).toInt()

                outRect.bottom = startOffset
                outRect.right = dividerWidth
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = startOffset
                } else {
                    outRect.left = dividerWidth
                }
            }
        })
    }

    // Permissions Callback
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Starts location updates only when the first permission in the result is fine location
        // and it was granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // the result arrays are empty when the request was interrupted
            REQUEST_PERMISSION_LOCATION_FINE -> if (permissions.firstOrNull() == Manifest.permission.ACCESS_FINE_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                this@LocationMapActivity.retrieveLocationForCurrentMember()
            }
        }
    }

    // OnActivityResult Callback
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Retries on return from app settings. If permission is still denied,
        // retrieveLocationForCurrentMember returns without doing anything.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == APPLICATION_SETTINGS_REQUEST_CODE) {
            this@LocationMapActivity.retrieveLocationForCurrentMember()
        }
    }

    // MembersRecyclerAdapter
    inner class MembersRecyclerAdapter : RecyclerView.Adapter<MembersRecyclerAdapter.ViewHolder>() {
        /**
         * Holds the rounded photo view and the progress bar. A tap is resolved back to a member
         * through its adapter position in handleMemberRecyclerItemClick.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var roundedMemberImage: RoundedLinearLayout?
            var progressBar: ProgressBar?

            init {
                roundedMemberImage = itemView.findViewById<RoundedLinearLayout>(R.id.roundedMemberImage)
                progressBar = itemView.findViewById(R.id.locationMemberProgressBar)
                itemView.setOnClickListener { handleMemberRecyclerItemClick(itemView) }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = parent.inflate(R.layout.item_location_map_member, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            // The count follows membersWithoutLocation directly. Changes become visible after
            // setupMembersAndMarkers calls notifyDataSetChanged.
            return membersWithoutLocation.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val member: FamilyMember = membersWithoutLocation[position]

            // Only members with a profile image name trigger a load. Others keep whatever
            // background the view already has, which is the default after recycling.
            if (member.profileImageName != null) {
                holder.progressBar?.visibility = View.VISIBLE

                // A weak reference to the holder lets a load that finishes after the holder is
                // gone do nothing.
                val weakViewHolder = WeakReference(holder)

                DBDataSource.getInstance(applicationContext).getFamilyMemberAttachment(member, object : BitmapLoadListener {
                    override fun onCompleted(bitmap: Bitmap?) {
                        weakViewHolder.get()?.also { viewHolder ->
                            viewHolder.progressBar?.visibility = View.GONE
                            viewHolder.roundedMemberImage?.background = BitmapDrawable(viewHolder.itemView.resources, bitmap)
                            viewHolder.roundedMemberImage?.invalidate()
                        }
                    }

                    override fun onFailure(error: String?) {
                    }

                })
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // Resets the photo to the default image so a recycled row does not show the previous
            // member until its own load finishes.
            holder.roundedMemberImage?.background = holder.itemView.resources.getDrawable(R.drawable.profile_default_female)
            holder.roundedMemberImage?.invalidate()
        }
    }
}
