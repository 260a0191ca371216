/*
 * Builds the family list screen's state and routes its user actions to the activity. On resume it
 * loads members from the database source, sorts them, moves the locally selected member to the
 * front and hands the list to the activity's adapter. It then sets the sync button to one of three
 * looks based on login and email verification. Click handlers either navigate through the activity
 * or show a bottom sheet that depends on auth and local flags. An invite flows in steps:
 * notifyPresenterOfInviteRequest stores an email on the activity, and the next resume composes the
 * mail from it.
 */
package com.galbetra.familyorganizer.Presenter

import android.widget.Button
import androidx.core.content.ContextCompat
import com.galbetra.familyorganizer.Activities.FamilyActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R

@Suppress("unused")
class FamilyPresenter(
    val familyActivity: FamilyActivity
) {
    /**
     * The three %s slots are filled in order: the iOS link, the Android link, then the account
     * email the invitee should log in with.
     */
    private val emailBodyTemplate =
    "1. Download Family Organizer :<br>" +
    "<br>" +
    "iOS<br>" +
    "%s<br>" +
    "<br>" +
    "Android<br>" +
    "%s<br>" +
    "<br>" +
    "2. Once you've opened the app, tap \"Log in to existing\" during setup.<br>" +
    "<br>" +
    "3. Log in with %s and the shared family password (ask me!)"
    /**
     * The %s gets the name of the first member in the adapter's list.
     */
    private val emailSubjectTemplate = "%s invited you to Family Organizer"

    val localDataSource = LocalDataSource.getInstance(familyActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(familyActivity.applicationContext)
    val authSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {
        val completeFamilyList: MutableList<FamilyMember> = dbDataSource.allfamilyMembersAndBitmapInList
        // Sorting happens before the move so the selected member ends up first whatever the
        // comparator decides.
        completeFamilyList.sortWith(FamilyMemberOrderingComparator())
        moveSelectedMemberToFirstPostion(completeFamilyList)
        familyActivity.isLoggedInAndEmailVerified = authSource.isEmailVerified &&
                authSource.isLoggedIn()
        familyActivity.familyMemberAdapter.dataList = completeFamilyList
        familyActivity.familyMemberAdapter.notifyDataSetChanged()
        // There are three outcomes: logged out shows start_syncing in gray2, logged in and
        // verified shows synced in colorSelectMember, and logged in but unverified shows
        // confirm_email in gray2.
        if (authSource.isLoggedIn()){
            if (familyActivity.isLoggedInAndEmailVerified) {
                familyActivity.findViewById<Button>(R.id.syncButton).text = familyActivity.getString(
                    R.string.synced)
                familyActivity.findViewById<Button>(R.id.syncButton).backgroundTintList = ContextCompat
                    .getColorStateList(familyActivity, R.color.colorSelectMember)

            } else {
                familyActivity.findViewById<Button>(R.id.syncButton).text =
                    familyActivity.getString(R.string.confirm_email)
                familyActivity.findViewById<Button>(R.id.syncButton).backgroundTintList =
                    ContextCompat.getColorStateList(familyActivity, R.color.gray2)
            }
        } else {
            familyActivity.findViewById<Button>(R.id.syncButton).text = familyActivity
                .getString(R.string.start_syncing)
            familyActivity.findViewById<Button>(R.id.syncButton).backgroundTintList =
                ContextCompat.getColorStateList(familyActivity, R.color.gray2)
        }
        familyActivity.disableLoadingDim()
        // A pending invite opens the mail composer once
        familyActivity.inviteEmail?.let {
            setupAndStartEmailIntent(it)
            familyActivity.inviteEmail = null
        }
    }

    fun notifyPresenterOfEditFamilyMember(familyMember: FamilyMember) {
        familyActivity.startEditMemberActivity( familyMember )
    }

    fun notifyPresenterOfAddFamilyMember() {
        familyActivity.startNewMemberActivity(dbDataSource.createNewFamilyMember())
    }

    /**
     * Members are matched by _id against the stored selected id. The list is only reordered if it
     * is an ArrayList at runtime and a match exists, for example ids [a, b, c] with c selected
     * become [c, a, b]. With no match, or with another List type, the list is left as it is.
     */
    fun moveSelectedMemberToFirstPostion(familyMemberList: List<FamilyMember>) {
        val selectedFamilyMemberId = localDataSource.selectedFamilyMemberId
        var removedMember: FamilyMember? = null
        for (familyMember in familyMemberList) {
            if(familyMember._id.equals(selectedFamilyMemberId)) {
                removedMember = familyMember
                break
            }
        }
        if(familyMemberList is ArrayList && removedMember != null) {
            familyMemberList.remove(removedMember)
            familyMemberList.add(0, removedMember)
        }
    }

    fun notifyPresenterOfSyncButtonClick() {
        val activeUser = authSource.isLoggedIn() == true
        // Logged-out users and verified users reach the bottom sheets, while a logged-in user with
        // an unverified email goes to the verify screen instead.
        if(!activeUser || authSource.isEmailVerified) {
            if (authSource.isLoggedIn()) {
                var email: String? = null

                // A blank email is passed to the sheet as null, not as an empty string.
                if (!authSource.currentUserEmail.isNullOrEmpty()) {
                    email = authSource.currentUserEmail
                }
                familyActivity.showLoggedInBottomSheet(email)
            } else {
                // wasPreviouslyLogin is set to true by the logout success path, which decides
                // between the logged-out sheet and the never-logged-in sheet.
                if(localDataSource.wasPreviouslyLogin) {
                    familyActivity.showLoggedOutBottomSheet(null)
                } else {
                    familyActivity.showNeverLoginBottomSheet(null)
                }
            }
        } else {
            notifyPresenterOfLogIntoExistingAndFailedVerify()
        }
    }

    fun notifyPresenterOfChangePassword() {
        val email = authSource.currentUserEmail
        // Without a current email nothing happens and no loading dim is shown. Otherwise the dim
        // is cleared in both callbacks.
        if (!email.isNullOrEmpty()) {
            familyActivity.enableLoadingDim(familyActivity.getString(R.string.reset_loading_message))
            authSource.sendPasswordResetEmail(email,  object : InterfaceNetworkCallback {
                override fun onSuccess() {
                    familyActivity.displayChangePasswordDialog()
                    familyActivity.disableLoadingDim()
                }

                override fun onFailed() {
                    familyActivity.disableLoadingDim()
                }
            })
        }
    }

    fun notifyPresenterOfSwitchDevice() {
        familyActivity.startMemberSelectionActivity()
    }

    fun notifyPresenterOfStopSyncing() {
        familyActivity.displayStopSyncDialog()
    }

    fun notifyPresenterOfCreateFamilyAccount() {
        familyActivity.startCreateActivity()
    }

    fun notifyPresenterOfLogIntoExisting() {
        familyActivity.startLoginActivity()
    }

    fun notifyPresenterOfLogIntoExistingAndFailedVerify() {
        familyActivity.startVerifyActivity()
    }

    fun notifyPresenterOfLogoutClicked() {
        // The button is reset before logout completes and keeps this look even if onFailed runs,
        // since that callback does nothing.
        familyActivity.findViewById<Button>(R.id.syncButton).text = familyActivity.getString(R.string.start_syncing)
        familyActivity.findViewById<Button>(R.id.syncButton).backgroundTintList =
            ContextCompat.getColorStateList(familyActivity, R.color.gray2)
        // The email is read here, before logout runs, so it is saved while the user is still
        // signed in.
        localDataSource.mainEmail = authSource.currentUserEmail
        authSource.logout(object : InterfaceNetworkCallback {
            override fun onSuccess() {
                dbDataSource.stopSync()
                familyActivity.isLoggedInAndEmailVerified = authSource.isEmailVerified &&
                        authSource.isLoggedIn()
                familyActivity.familyMemberAdapter.notifyDataSetChanged()
                val currentUserList: MutableList<FamilyMember> = dbDataSource
                    .allfamilyMembersWithoutBitmapInList
                val firebaseToken = localDataSource.currentFirebaseToken

                // Only members whose token list actually contained the stored token are saved
                // again. Clearing the selection and setting wasPreviouslyLogin happen only inside
                // this non-empty-token branch.
                if(!firebaseToken.isNullOrEmpty()) {
                    for(member in currentUserList) {
                        if(member.firebaseTokens.remove(firebaseToken)) {
                            dbDataSource.saveModel(member)
                        }
                    }
                    localDataSource.currentFirebaseToken = ""
                    localDataSource.selectedFamilyMemberId = null
                    localDataSource.wasPreviouslyLogin = true
                }
            }
            override fun onFailed() { }
        } )
    }

    fun notifyPresenterOfInviteClicked(familyMember: FamilyMember) {
        // The member is kept on the activity so notifyPresenterOfSuccessfulInvite can later mark
        // that same member as invited.
        familyActivity.inviteFamilyMember = familyMember
        familyActivity.startInviteActivity(familyMember.memberName, familyMember.email)
    }
    fun notifyPresenterOfInviteRequest(email: String) {
        familyActivity.inviteEmail = email
    }

    fun notifyPresenterOfSuccessfulInvite() {
        // This is a no-op when no member was stored, and the stored member is not cleared
        // afterwards.
        familyActivity.inviteFamilyMember?.let {
            it.isInvited = true
            dbDataSource.saveModel(it)
        }
    }

    private fun setupAndStartEmailIntent(email: String) {
        // The body first names the invitee's email as the login. When the current user has an
        // email, it is rebuilt so the instructions name the family account's email instead.
        var emailBody = String.format(
            emailBodyTemplate,
            familyActivity.appleAppLink,
            familyActivity.googleAppLink,
            email
        )
        if (!authSource.currentUserEmail.isNullOrEmpty()) {
            emailBody = String.format(
                emailBodyTemplate,
                familyActivity.appleAppLink,
                familyActivity.googleAppLink,
                authSource.currentUserEmail
            )
        }
        // After onResume, dataList[0] is the selected member when one matched, so the subject
        // names that person. An empty list falls back to the fixed subject.
        val emailSubject = if(familyActivity.familyMemberAdapter.dataList.isNotEmpty()) {
            String.format(emailSubjectTemplate, familyActivity.familyMemberAdapter.dataList[0].memberName)
        } else {
            "Come join Family Organizer"
        }

        familyActivity.startEmailIntent(email, emailSubject, emailBody)
    }

    companion object {
        val INVITE_RESULT = 10
        val EMAIL_RESULT = 11
    }
}
