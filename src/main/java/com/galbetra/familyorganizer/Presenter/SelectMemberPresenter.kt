/*
 * Runs the member-selection screen for the activity it is given. It fills the activity's adapter
 * with stored family members that have a birthday. When a member is picked, it saves that member's
 * id locally, moves this device's Firebase messaging token onto the member, asks the database
 * source to update the member's device and location data, and finishes with RESULT_OK. The
 * presenter reads and writes the activity's isBypassable and selectMemberAdapter directly.
 * isBypassable is only set in notifyPresenterOfOnCreate, so back-press handling depends on that
 * running first.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.galbetra.familyorganizer.Activities.SelectMemberActivity
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember

class SelectMemberPresenter(selectMemberActivity: SelectMemberActivity) {

    val localDataSource:LocalDataSource = LocalDataSource.getInstance(selectMemberActivity.applicationContext)
    val dbDataSource:DBDataSource = DBDataSource.getInstance(selectMemberActivity.applicationContext)
    val selectMemberActivity: SelectMemberActivity = selectMemberActivity

    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnCreate(){
        // If the launching intent lacks the extra, this defaults to false, so the screen is not
        // bypassable unless the launcher asks for it.
        this@SelectMemberPresenter.selectMemberActivity.isBypassable = selectMemberActivity.intent.getBooleanExtra("MEMBER_SELECTION_BYPASS", false)
        if(this@SelectMemberPresenter.selectMemberActivity.isBypassable){
            this@SelectMemberPresenter.selectMemberActivity.notifyViewToRemoveBackButton()
        }
    }

    fun notifyPresenterOfOnResume(){
        // The list is reloaded on every resume, so a member created through the member dialog
        // shows up on return.
        val presenterProvidedNewFamilyMemberData = dbDataSource.getAllfamilyMembersAndBitmapInList()
        val validNewFamilyMemberData:List<FamilyMember> = getValidFamilyMembers(presenterProvidedNewFamilyMemberData)

        selectMemberActivity.selectMemberAdapter.dataList = validNewFamilyMemberData
        selectMemberActivity.selectMemberAdapter.notifyDataSetChanged()
    }
    /**
     * Keeps the input order and drops members with a null birthday. For example, three stored
     * members with one lacking a birthday give a two-item list.
     */
    private fun getValidFamilyMembers(completeFamilyMemberList:List<FamilyMember>): List<FamilyMember> {

        val validFamilyMembers:ArrayList<FamilyMember> = arrayListOf()

        completeFamilyMemberList.forEach {
            if(it.birthday != null){
                validFamilyMembers.add(it)
            }
        }

        return validFamilyMembers
    }

    fun notifyPresenterOfSelectedFamilyMember(familyMember: FamilyMember){
        localDataSource.selectedFamilyMemberId = familyMember._id

        //update token source
        updateFirebaseTokensForSelectedMember(familyMember)
        updateDeviceDataForSelectedMember(familyMember)
        updateLocationStatusForFamilyMember(familyMember)

        selectMemberActivity.completeActivity(Activity.RESULT_OK)
    }

    private fun updateFirebaseTokensForSelectedMember(newFamilyMember: FamilyMember){
        // remove the current token from every family member holding it

        val presenterProvidedFamilyMemberData:List<FamilyMember> = dbDataSource.getAllfamilyMembersWithoutBitmapInList()

        // Removal uses the cached token from before the new one is fetched. A null or empty cache
        // skips removal, and only members whose token list actually changed are saved.
        val currentToken = localDataSource.currentFirebaseToken
        if(!currentToken.isNullOrEmpty()) {
            for (member in presenterProvidedFamilyMemberData) {
                val result: Boolean = member.firebaseTokens.remove(currentToken)
                if (result) {
                    dbDataSource.saveModel(member)
                }
            }
        }

        //add firebase token to new family member
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(OnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The token arrives asynchronously, so completeActivity may already have run.
                    // A failed task or null token leaves both the cache and the member unchanged.
                    val token = task.result

                    if (token != null) {
                        localDataSource.currentFirebaseToken = token
                        newFamilyMember.latestFirebaseTokenID = token
                        newFamilyMember.firebaseTokens.add(token)
                        dbDataSource.saveModel(newFamilyMember)
                    }

                }
            })
    }
    private fun updateDeviceDataForSelectedMember(familyMember:FamilyMember){
        dbDataSource.updateDeviceDataForFamilyMember(familyMember, selectMemberActivity.applicationContext)
    }

    private fun updateLocationStatusForFamilyMember(familyMember: FamilyMember){
        dbDataSource.updateLocationStatusForFamilyMember(familyMember, selectMemberActivity.applicationContext)
    }

    fun notifyPresenterOfAddFamilyMember(){
        // The new member goes straight to the dialog activity, and the onResume reload is what
        // later shows it in the list.
        val familyMember = dbDataSource.createNewFamilyMember()
        selectMemberActivity.startMemberDialogActivity(familyMember)
    }

    fun notifyPresenterOfBackPressed(){
        // When the screen is bypassable, a back press does nothing here.
        if(!selectMemberActivity.isBypassable) {
            //select the first listed familyMember because we cant have no selected family member
            val selectedFamilyMember = localDataSource.selectedFamilyMemberId
            // With no stored selection, the first adapter entry is chosen. Selecting it already
            // finishes the activity, so the return prevents a second completeActivity. A null or
            // empty list still finishes with RESULT_OK.
            if (selectedFamilyMember == null || selectedFamilyMember.isNullOrEmpty()) {
                selectMemberActivity.selectMemberAdapter.dataList?.let { familyMemberList ->
                    val familyMember = familyMemberList.firstOrNull()
                    familyMember?.let { firstFamilyMember ->
                        notifyPresenterOfSelectedFamilyMember(firstFamilyMember)
                        return
                    }
                }
            }
            selectMemberActivity.completeActivity(Activity.RESULT_OK)
        }
    }
}
