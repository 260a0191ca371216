/*
 * Checks whether another family member can be asked for their location, then sends the request
 * through LocationAPIManager. sendLocationRequest tries a silent notification first for one status
 * combination and otherwise falls back to sendLocationRequestNotification, which sends a visible
 * push. requestMemberLocations sends silent notifications to every family member except the
 * selected one. It runs at most once per five minutes, going by a timestamp kept in
 * LocalDataSource, and does its work on a background executor. The two send methods do network I/O
 * on the calling thread and return (success, message) pairs for the caller to show.
 */
package com.galbetra.familyorganizer.Managers

import android.app.AlertDialog
import android.content.Context

import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

import java.lang.ref.WeakReference
import java.util.Date

object LocationSharingManager {

    /**
     * Fails early, without any network call, when the target has no token, does not allow sharing,
     * or has a locationStatus other than 3 or 4; only then is the visible push sent.
     */
    fun sendLocationRequestNotification(
        fromMember: FamilyMember,
        toMember: FamilyMember,
    ): Pair<Boolean, String> {
        if (toMember.latestFirebaseTokenID == null)
            return Pair(false, "${toMember.memberName} did not sync.")

        if (!toMember.locationSharingAllowed()) {
            return Pair(
                false,
                "It appears that ${toMember.memberName} has not authorized location sharing"
            )
        }

        // Only locationStatus 3 and 4 pass; this branch returns the same message as the sharing
        // check above, so callers cannot tell the two cases apart.
        if (toMember.locationStatus != 3 &&
            toMember.locationStatus != 4
        ) {
            return Pair(
                false,
                "It appears that ${toMember.memberName} has not authorized location sharing"
            )
        }

        val title = "${fromMember.memberName} wants to know where you are."
        val body =
            "Please tap this notification or open the Family Organizer App to share your location with ${fromMember.memberName}"

        return LocationAPIManager.sendPushNotification(
            toMember.latestFirebaseTokenID!!,
            title,
            body,
            null
        )
    }

    fun sendLocationRequest(fromMember: FamilyMember, toMember: FamilyMember): Pair<Boolean, String> {
        if (toMember.latestFirebaseTokenID == null)
            return Pair(false, "${toMember.memberName} did not sync.")

        if (!toMember.locationSharingAllowed()) {
            return Pair(
                false,
                "It appears that ${toMember.memberName} has not authorized location sharing"
            )
        }

        if (toMember.locationStatus != 3 &&
            toMember.locationStatus != 4
        ) {
            return Pair(
                false,
                "It appears that ${toMember.memberName} has not authorized location sharing"
            )
        }

        // Example: backgroundRefreshStatus 2 with locationStatus 3 tries the silent path. With
        // locationStatus 4, or any other refresh status, control falls through to the visible push
        // below. A failed silent send returns false rather than falling back to the push.
        if (toMember.backgroundRefreshStatus == 2) {
            if (toMember.locationStatus == 3) {
                // sendSilentNotification to toMember
                val results = LocationAPIManager.sendSilentNotification(
                    toMember._id,
                    toMember.latestFirebaseTokenID
                )

                if (results.first)
                    return Pair(true, results.second)
                else
                    return Pair(false, "${toMember.memberName} did not sync")
            }
        }

        // This call runs the token, sharing and status checks a second time before sending the
        // visible push.
        return sendLocationRequestNotification(fromMember, toMember)
    }

    /**
     * Both values are in milliseconds: 300000 is five minutes between bulk silent requests, and
     * 30000 is thirty seconds.
     */
    private val TIME_LIMIT = 300000
    val REQUEST_TIME_LIMIT = 30000

    fun requestMemberLocations(context: Context) {
        // Held weakly because the task runs later on a background executor; each get() inside is
        // followed by !!, so the context must still be reachable when the task starts.
        val weakRef = WeakReference(context)

        DefaultExecutorSupplier.getInstance().forBackgroundTasks()
            .execute {
                val curDate = Date()

                // Skip if silent notifications were already requested within TIME_LIMIT
                if (curDate.time - LocalDataSource.getInstance(weakRef.get()!!).lastSilentNotificationRequest.time < TIME_LIMIT) {
                    return@execute
                } else {
                    // The timestamp is stored before any send, so a later call within five minutes
                    // skips even if these sends fail. Example: a call 180000 ms after the last
                    // request skips, since 180000 < 300000; one at 360000 ms proceeds.
                    LocalDataSource.getInstance(weakRef.get()!!).lastSilentNotificationRequest = Date()
                    val dsource = DBDataSource.getInstance(weakRef.get())
                    val members = dsource.allfamilyMembersWithoutBitmapInList
                    val selectedMember = dsource.selectedFamilyMemberWithoutBitmap
                    for (member in members) {
                        // The != uses FamilyMember equality. Each send result is discarded, and a
                        // member with a null id or token just gets a failure pair with no request
                        // made.
                        if (selectedMember != member)
                            LocationAPIManager.sendSilentNotification(
                                member._id,
                                member.latestFirebaseTokenID
                            )
                    }
                }
            }
    }

    val latestMembersRequestDates = mutableMapOf<String, Date>()

    /**
     * Builds the dialog without showing it. It is not cancelable, so only the OK button, which has
     * no listener and simply dismisses it, closes it.
     */
    fun buildNotLoggedInAlertDialog(weakContext: WeakReference<Context>, member: FamilyMember): AlertDialog {
        val alertDialogBuilder = AlertDialog.Builder(weakContext.get())
        alertDialogBuilder.setTitle(member.memberName + " is not logged in")
        alertDialogBuilder.setMessage("Please ask " + member.memberName + " to log into the family account to use this feature.")
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setPositiveButton("OK", null)
        return alertDialogBuilder.create()
    }
}
