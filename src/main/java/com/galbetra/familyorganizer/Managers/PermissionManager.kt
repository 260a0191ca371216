/*
 * Wraps Android runtime permission checks and requests, choosing permission names by SDK level for
 * media and storage access. Each check method reads the current grant state through ContextCompat.
 * Each request method starts the system prompt from an Activity or a Fragment through the private
 * requestPermission. The result arrives later in the caller's permission-result callback, carrying
 * the request code that was passed in. The external storage helpers at the end read only
 * Environment state and request nothing.
 */
package com.galbetra.familyorganizer.Managers

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionManager{
    /**
     * The system hands the request code back with the result, and it is the only thing that tells
     * requests apart, so codes handled by one screen must differ from each other.
     */
    const val REQUEST_CODE_FOR_CAMERA = 795
    val REQUEST_CODE_FOR_CAMERA_VIDEO = 796
    const val REQUEST_CODE_FOR_GALLERY = 797
    val PERMISSION_REQUEST_CODE_CAMERA = 1234
    val PERMISSION_REQUEST_CODE_READ_GALLERY = 2345
    val PERMISSION_REQUEST_CODE_WRITE_GALLERY = 9876
    val PERMISSION_REQUEST_CODE_CAMERA_VIDEO = 3456
    val REQUEST_PERMISSION_CODE = 1
    val REQUEST_CODE_FOR_CALENDAR = 2
    val MUSIC_PERMISSION_RESULT_CODE = 3
    val WEATHER_PERMISSION_RESULT_CODE = 4

    /**
     * Manifest permission names. On Android 13 (TIRAMISU) and later, several methods below swap
     * the storage names for READ_MEDIA_* ones.
     */
    internal val PERMISSION_CAMERA = Manifest.permission.CAMERA
    internal val PERMISSION_READ_DATA = Manifest.permission.READ_EXTERNAL_STORAGE
    internal val PERMISSION_WRITE_DATA = Manifest.permission.WRITE_EXTERNAL_STORAGE
    internal val PERMISSION_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
    internal val PERMISSION_LOCATION_GPS = Manifest.permission.ACCESS_FINE_LOCATION
    internal val PERMISSION_READ_CALENDAR = Manifest.permission.READ_CALENDAR
    internal val PERMISSION_WRITE_CALENDAR = Manifest.permission.WRITE_CALENDAR

    /**
     * True only when the permission is currently granted; a denied or never-requested permission
     * gives false.
     */
    private fun checkPermission(context: Context, permissionName: String): Boolean {
        val result = ContextCompat.checkSelfPermission(context, permissionName)
        return result == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests through whichever of activity or fragment is non-null: if both are given both issue
     * a request, and if neither is given nothing happens.
     */
    private fun requestPermission(
        activity: Activity?,
        fragment: Fragment?,
        permissionArray: Array<String>,
        permissionCode: Int
    ) {
        activity?.let { ActivityCompat.requestPermissions(it, permissionArray, permissionCode) }
        fragment?.let { it.requestPermissions(permissionArray, permissionCode) }
    }

    fun checkMusicPermission(context: Context): Boolean {
        // On 13 and later, audio access is the READ_MEDIA_AUDIO permission; before that it falls
        // under READ_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(context, Manifest.permission.READ_MEDIA_AUDIO)
        }else {
            checkPermission(context, PERMISSION_READ_DATA)
        }
    }

    fun requestMusicPermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(activity, null, arrayOf(Manifest.permission.READ_MEDIA_AUDIO), requestCode)
        } else {
            requestPermission(activity, null, arrayOf(PERMISSION_READ_DATA), requestCode)
        }
    }

    /**
     * On 13 and later this needs camera plus READ_MEDIA_IMAGES (through checkReadDataPermission);
     * earlier it needs camera plus both storage permissions. Example: on API 30 with camera and
     * read granted but write denied, it returns false.
     */
    fun checkCameraPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(context, PERMISSION_CAMERA)
                    && checkReadDataPermission(context)
        } else
            checkPermission(context, PERMISSION_CAMERA)
                    && checkReadDataPermission(context)
                    && checkWriteDataPermission(context)
    }

    fun requestCameraPermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(
                activity,
                null,
                arrayOf(PERMISSION_CAMERA, Manifest.permission.READ_MEDIA_IMAGES),
                requestCode
            )
        } else {
            requestPermission(
                activity,
                null,
                arrayOf(PERMISSION_CAMERA, PERMISSION_WRITE_DATA, PERMISSION_READ_DATA),
                requestCode
            )
        }
    }
    /**
     * Requests both storage permissions on every SDK level, with no 13+ branch.
     */
    fun requesExportPermission(activity: Activity, requestCode:Int){
        requestPermission(activity, null, arrayOf(PERMISSION_WRITE_DATA, PERMISSION_READ_DATA), requestCode)
    }

    /**
     * Like the Activity overload, this one requests camera plus READ_MEDIA_IMAGES on 13+, and
     * camera plus both storage permissions before that.
     */
    fun requestCameraPermission(fragment: Fragment, requestCode: Int) {
        // The array is picked inline by SDK level, so the Fragment path requests the same set as
        // the Activity path.
        requestPermission(
            null,
            fragment,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                arrayOf(PERMISSION_CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
            else
                arrayOf(PERMISSION_CAMERA, PERMISSION_WRITE_DATA, PERMISSION_READ_DATA),
            requestCode
        )
    }

    /**
     * Both read and write calendar permissions must be granted; granting only read returns false.
     */
    fun checkCalendarPermission(context: Context): Boolean {
        return checkPermission(context, PERMISSION_READ_CALENDAR)
                && checkPermission(context, PERMISSION_WRITE_CALENDAR)
    }

    fun requestCalendarPermission(activity: Activity, requestCode: Int) {
        requestPermission(
            activity,
            null,
            arrayOf(PERMISSION_READ_CALENDAR, PERMISSION_WRITE_CALENDAR),
            requestCode
        )
    }

    /**
     * checkCameraPermission calls this too, so changing the permission checked here changes the
     * camera check as well.
     */
    fun checkReadDataPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkPermission(context, Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            checkPermission(context, PERMISSION_READ_DATA)
        }
    }

    fun requestReadDataPermission(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(activity, null, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), requestCode)
        } else {
            requestPermission(activity, null, arrayOf(PERMISSION_READ_DATA), requestCode)
        }
    }

    fun requestReadDataPermission(fragment: Fragment, requestCode: Int) {
        // Unlike the Activity overload, this always requests READ_EXTERNAL_STORAGE, including on
        // 13 and later.
        requestPermission(null, fragment, arrayOf(PERMISSION_READ_DATA), requestCode)
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE on every SDK level; there is no 13+ branch here.
     */
    fun checkWriteDataPermission(context: Context): Boolean {
        return checkPermission(context, PERMISSION_WRITE_DATA)
    }

    fun requestWriteDataPermission(activity: Activity, requestCode: Int) {
        requestPermission(activity, null, arrayOf(PERMISSION_WRITE_DATA), requestCode)
    }

    fun requestWriteDataPermission(fragment: Fragment, requestCode: Int) {
        requestPermission(null, fragment, arrayOf(PERMISSION_WRITE_DATA), requestCode)
    }

    /**
     * Coarse location only; fine location has its own methods below, and each checks just its one
     * permission.
     */
    fun checkNormalLocationPermission(context: Context): Boolean {
        return checkPermission(context, PERMISSION_LOCATION)
    }

    fun requestNormalLocationPermission(activity: Activity, requestCode: Int) {
        requestPermission(activity, null, arrayOf(PERMISSION_LOCATION), requestCode)
    }

    fun requestNormalLocationPermission(fragment: Fragment, requestCode: Int) {
        requestPermission(null,fragment, arrayOf(PERMISSION_LOCATION), requestCode)
    }


    fun checkFineLocationPermission(context: Context): Boolean {
        return checkPermission(context, PERMISSION_LOCATION_GPS)
    }

    fun requestFineLocationPermission(activity: Activity, requestCode: Int) {
        requestPermission(activity, null, arrayOf(PERMISSION_LOCATION_GPS), requestCode)
    }

    fun requestFineLocationPermission(fragment: Fragment, requestCode: Int) {
        requestPermission(null,fragment, arrayOf(PERMISSION_LOCATION_GPS), requestCode)
    }

    /* Checks if external storage is available for read and write */
    fun isExternalStorageWritable(): Boolean {
        // Only MEDIA_MOUNTED counts as writable, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /* Checks if external storage is available to at least read */
    fun isExternalStorageReadable(): Boolean {
        // The state is read once, so both comparisons test the same value.
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state ||
                Environment.MEDIA_MOUNTED_READ_ONLY == state
    }
}
