/*
 * Looks up a street address for the device's last known location or for a typed place name, and
 * reports a "city, region" string back to a caller through GoogleApiManagerInterface. A caller
 * starts with findUserLocation or requestCityAndZipFromQuery; each stores the context, the query
 * and a fresh AddressResultReceiver in this singleton's shared state and then builds and connects
 * a new GoogleApiClient. When the client connects, onConnected starts FetchAddressIntentService
 * with either the query or the last fused location. The service geocodes on its worker thread and
 * sends a Bundle back through the ResultReceiver. AddressResultReceiver turns that Bundle into a
 * single success or failure callback.
 */
package com.galbetra.familyorganizer.Managers

import android.Manifest
import android.app.IntentService
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.galbetra.familyorganizer.R

import java.io.IOException
import java.util.Locale

object GoogleApiManager : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    interface GoogleApiManagerInterface {
        fun onSuccessfulResult(result: String)
        fun onFailedResult()
    }

    /**
     * Sent as the resultCode of ResultReceiver.send, so the receiver gets 0 for a found address
     * and 1 for any failure.
     */
    val SUCCESS_RESULT : Int = 0
    val FAILURE_RESULT : Int = 1
    /**
     * Request code for the permission dialog; the activity's onRequestPermissionsResult sees this
     * value, 99, when the user answers.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION: Int = 99

    var googleApiClient : GoogleApiClient? = null
        private set
    private var context : Context? = null

    /**
     * Selects the lookup mode in onConnected: non-null means geocode this name, and null means use
     * the device location.
     */
    private var query : String? = null


    /**
     * Set only from the fused provider's success listener, just before the location-mode service
     * starts.
     */
    var lastLocation : Location? = null
        private set
    /**
     * Replaced on every request, so only the newest caller's interface receives results.
     */
    private var mResultReceiver: AddressResultReceiver? = null

    /**
     * Prefix for every extra and result key below, so these keys do not collide with other entries
     * in the same Intent or Bundle.
     */
    val PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress"

    val RECEIVER = "$PACKAGE_NAME.RECEIVER"
    val RESULT_LOCATION_SERVICES_KEY = "$PACKAGE_NAME.RESULT_LOCATION_SERVICES_KEY"
    val RESULT_LOCATION_QUERY_KEY = "$PACKAGE_NAME.RESULT_LOCATION_QUERY_KEY"

    val LOCATION_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_DATA_EXTRA"
    val LOCATION_QUERY_DATA_EXTRA = "$PACKAGE_NAME.LOCATION_QUERY_DATA_EXTRA"

    val isConnected : Boolean
    get() { return googleApiClient?.isConnected ?: false }

    /**
     * Runs each queued Intent on a background thread, so the blocking Geocoder calls below stay
     * off the main thread.
     */
    open class FetchAddressIntentService : IntentService("FetchAddressIntentService")
    {
        companion object {
            private const val TAG = "FetchAddressService"
        }

        /**
         * Taken from each incoming Intent, so every lookup replies to the receiver that was sent
         * with it.
         */
        protected var mReceiver: ResultReceiver? = null

        override fun onHandleIntent(intent: Intent?) {
            val geocoder = Geocoder(this, Locale.getDefault())
            var addresses: List<Address>? = null
            var errorMessage = ""

            val extras = intent!!.extras
            val location = extras?.getParcelable<Location>(LOCATION_DATA_EXTRA)
            val strLocation = extras?.getString(LOCATION_QUERY_DATA_EXTRA)


            mReceiver = extras?.getParcelable(RECEIVER)

            // A query string takes precedence; the location extra is read only when no query was
            // sent.
            if (strLocation != null) {
                try {
                    // Asks for at most one match and reads only the first.
                    addresses =
                        geocoder.getFromLocationName(strLocation, 1)
                } catch (ioException: IOException) {
                    errorMessage = getString(R.string.service_not_available)
                } catch (illegalArgumentException: IllegalArgumentException) {
                    errorMessage = getString(R.string.invalid_location_query_used)
                }

                if (addresses == null || addresses.isEmpty()) {
                    // A message set by one of the caught exceptions is kept; the generic "no
                    // address" text is used only when the lookup returned nothing without
                    // throwing.
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found)
                    }

                    deliverResultToReceiver(
                        FAILURE_RESULT,
                        errorMessage,
                        null,
                        RESULT_LOCATION_QUERY_KEY
                    )
                } else {
                    val address = addresses[0]
                    val addressFragments = ArrayList<String?>()

                    // maxAddressLineIndex is -1 for an Address with no lines, which makes this
                    // range empty and the joined text an empty string.
                    for (i in 0..address.maxAddressLineIndex) {
                        addressFragments.add(address.getAddressLine(i))
                    }

                    deliverResultToReceiver(
                        SUCCESS_RESULT,
                        TextUtils.join(System.getProperty("line.separator")!!, addressFragments),
                        address,
                        RESULT_LOCATION_QUERY_KEY
                    )

                }
            }
            else
            {
                // Without a location, addresses stays null and the code below reports the
                // no-address failure.
                if (location != null) {
                    try {
                        addresses = geocoder.getFromLocation(
                            location.latitude,
                            location.longitude,
                            1
                        )
                    } catch (ioException: IOException) {
                        errorMessage = getString(R.string.service_not_available)
                    } catch (illegalArgumentException: IllegalArgumentException) {
                        errorMessage = getString(R.string.invalid_lat_long_used)
                    }
                }

                if (addresses == null || addresses.isEmpty()) {
                    if (errorMessage.isEmpty()) {
                        errorMessage = getString(R.string.no_address_found)
                    }

                    deliverResultToReceiver(
                        FAILURE_RESULT,
                        errorMessage,
                        null,
                        RESULT_LOCATION_SERVICES_KEY
                    )
                } else {
                    val address = addresses[0]
                    val addressFragments = ArrayList<String?>()

                    for (i in 0..address.maxAddressLineIndex) {
                        addressFragments.add(address.getAddressLine(i))
                    }

                    deliverResultToReceiver(
                        SUCCESS_RESULT,
                        TextUtils.join(System.getProperty("line.separator")!!, addressFragments),
                        address,
                        RESULT_LOCATION_QUERY_KEY
                    )

                }
            }
        }

        /**
         * Stores the message and the address under the key named by type, then sends them with the
         * result code; a receiver must be present in the Intent's extras, and both starter methods
         * put one there.
         */
        private fun deliverResultToReceiver(
            resultCode: Int,
            message: String,
            address : Address?,
            type : String) {
            val bundle = Bundle()
            bundle.putString(type, message)
            bundle.putParcelable(type, address)
            mReceiver!!.send(resultCode, bundle)
        }
    }

    /**
     * Its Handler decides the thread onReceiveResult runs on, which is the thread that created it
     * in the starter methods.
     */
    class AddressResultReceiver(handler: Handler, googleApiManagerInterface: GoogleApiManagerInterface) : ResultReceiver(handler) {

        var googleApiManagerInterface: GoogleApiManagerInterface

        init {
            this.googleApiManagerInterface = googleApiManagerInterface
        }

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            val addressOutputQuery = resultData.getString(RESULT_LOCATION_QUERY_KEY)

            var addressOutputGPS = resultData.getString(RESULT_LOCATION_SERVICES_KEY)
            var parcelAddress = resultData.getParcelable<Address>(RESULT_LOCATION_QUERY_KEY)


            if (addressOutputGPS != null)
            {
                // Example: "123 Main St, Springfield, IL 62701" splits into ["123 Main St", "
                // Springfield", " IL 62701"].
                val addressRaw = addressOutputGPS.split(",")

                if (addressRaw.size > 1) {
                    // The second comma part keeps its leading space, for example " Springfield".
                    val city = addressRaw[1]
                    // Trimming " IL 62701" and splitting on spaces gives ["IL", "62701"], and
                    // index 1 gives "62701"; a part with only one token yields "".
                    val state = addressRaw[2].trim().split(" ").getOrNull(1) ?: ""
                    val cityState = "$city, $state"

                    googleApiManagerInterface.onSuccessfulResult(cityState)
                } else {
                    googleApiManagerInterface.onFailedResult()
                }
            }
            else if(parcelAddress != null)
            {
                // These are the Address fields for region, feature and locality.
                val thoroughfare = parcelAddress.adminArea
                val subThoroughfare = parcelAddress.featureName
                val address = parcelAddress.locality

                // Both locality and region are needed; for example locality "Austin" and region
                // "Texas" produce "Austin, Texas".
                if(thoroughfare!=null && address != null) {
                    val cityState = "$address, $thoroughfare"
                    googleApiManagerInterface.onSuccessfulResult(cityState)
                }
                else {
                    googleApiManagerInterface.onFailedResult()
                }
            }
            else
            {
                googleApiManagerInterface.onFailedResult()
            }

        }
    }

    /**
     * Clearing query before the client connects makes onConnected take the device-location path.
     */
    fun findUserLocation(context: Context, googleApiManagerInterface: GoogleApiManagerInterface)
    {
        this.query = null
        this.context = context
        // Handler() binds to the calling thread's Looper, so this must be called on a thread that
        // has one, such as the main thread.
        mResultReceiver = AddressResultReceiver(Handler(), googleApiManagerInterface)

        buildGoogleApiClient()
    }

    /**
     * Storing query before the client is built makes onConnected geocode this name instead of
     * reading the device location.
     */
    fun requestCityAndZipFromQuery(context: Context, query: String, googleApiManagerInterface: GoogleApiManagerInterface)
    {
        this.query = query
        this.context = context
        mResultReceiver = AddressResultReceiver(Handler(), googleApiManagerInterface)

        buildGoogleApiClient()
    }

    fun connect()
    {
        googleApiClient?.connect()
    }

    fun disconnect()
    {
        if(googleApiClient != null && googleApiClient!!.isConnected) {
            googleApiClient!!.disconnect()
        }
    }

    private fun buildGoogleApiClient() {
        // Disconnects any earlier client first, so an older connection cannot later call
        // onConnected with state that has since been overwritten.
        googleApiClient?.disconnect()
        googleApiClient = GoogleApiClient.Builder(context!!)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()

        // Connection is asynchronous; the real work begins in onConnected.
        connect()
    }

    /**
     * Sends lastLocation, which the success listener sets just before calling this method.
     */
    private fun startIntentServiceFromLocation()
    {
        val intent = Intent(context, FetchAddressIntentService::class.java).apply {
            putExtra(RECEIVER, mResultReceiver)
            putExtra(LOCATION_DATA_EXTRA, lastLocation)
        }

        context!!.startService(intent)
    }

    private fun startIntentServiceFromQuery()
    {
        val intent = Intent(context, FetchAddressIntentService::class.java).apply {
            putExtra(RECEIVER, mResultReceiver)
            putExtra(LOCATION_QUERY_DATA_EXTRA, query)
        }

        context!!.startService(intent)
    }

    override fun onConnected(bundle: Bundle?) {

        // No location permission is needed to look up a typed name.
        if(query != null)
            startIntentServiceFromQuery()
        else {

            // Without fine-location permission nothing is started and the interface receives no
            // callback; checkLocationPermission asks the user for the permission.
            if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
                mFusedLocationClient.lastLocation
                    .addOnSuccessListener { location: Location? ->
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            lastLocation = location

                            // Geocoder.isPresent() is false on devices without a geocoding
                            // backend; the user then sees a toast, and the interface receives no
                            // callback.
                            if (!Geocoder.isPresent()) {
                                Toast.makeText(
                                    context,
                                    R.string.no_geocoder_available,
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                startIntentServiceFromLocation()
                            }
                        }
                    }
            }
        }
    }

    /**
     * Does nothing when permission is already granted; otherwise it shows an explanation dialog
     * first when the system says a rationale is due, and then requests the permission.
     */
    fun checkLocationPermission(appCompatActivity: AppCompatActivity) {

        if (ContextCompat.checkSelfPermission(appCompatActivity.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(appCompatActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {


                    AlertDialog.Builder(appCompatActivity)
                        .setTitle(R.string.check_location_permission_title)
                        .setMessage(R.string.check_location_permission_message)
                        .setPositiveButton("OK", { dialogInterface: DialogInterface, i: Int ->
                            //Prompt the user once explanation has been shown
                            ActivityCompat.requestPermissions(appCompatActivity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION)
                        }).create().show()


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(appCompatActivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION)
            }
        }
    }

    /**
     * Left empty, so a suspended connection produces no callback to the interface.
     */
    override fun onConnectionSuspended(cause: Int) {
    }

    /**
     * Left empty, so a failed connection also produces no callback to the interface.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }


}
