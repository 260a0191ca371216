/*
 * An Android screen that lists family members in a vertical list and serves as the view for
 * FamilyPresenter. User actions go to the presenter and are not handled here: the add and sync
 * buttons, bottom-sheet choices, dialog buttons and returned activity results. The presenter calls
 * back into public methods here to show bottom sheets, dialogs and the loading dim, and to open
 * other screens. The presenter is created in onCreate, so every listener that uses it must only
 * fire after that. Results from the invite and email screens come back through onActivityResult,
 * keyed by FamilyPresenter.INVITE_RESULT and EMAIL_RESULT.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.FamilyMemberAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.FamilyPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

class FamilyActivity : AppCompatActivity() {
    lateinit var familyMemberRecyclerView: RecyclerView
    lateinit var familyMemberAdapter: FamilyMemberAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var familyPresenter: FamilyPresenter
    var inviteFamilyMember: FamilyMember? = null
    var inviteEmail:String? = null
    var appleAppLink = "http://apple.co/2aFo9KF"
    /**
     * Built in onCreate from this app's package name; it is lateinit, so reading it before
     * onCreate throws.
     */
    lateinit var googleAppLink: String
    var isLoggedInAndEmailVerified = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)

        setSupportActionBar(findViewById<Toolbar>(R.id.familyToolbar))
        // The action bar title is blanked so the activity title shows only once, in the layout's
        // own title TextView.
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.familyTitleTextView).text = title
        googleAppLink = "https://play.google.com/store/apps/details?id="+packageName
        // Must be set before any click can arrive, because the field listeners below read the
        // lateinit familyPresenter when they run.
        familyPresenter = FamilyPresenter(this)
        initRecyclerView()
        initFAB()
        initSyncButton()
        // This slide-in is paired with the reverse slide in finish().
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)


    }

    override fun onResume() {
        super.onResume()
        // The presenter is told on every resume, including each return from the screens this
        // activity starts.
        familyPresenter.notifyPresenterOfOnResume()
    }

    /**
     * Only forwards the member to the presenter; this activity holds no edit logic of its own.
     */
    fun notifyPresenterOfEditFamilyMember(entryData: FamilyMember){
        familyPresenter.notifyPresenterOfEditFamilyMember(entryData)
    }

    private fun initRecyclerView(){
        familyMemberRecyclerView = findViewById(R.id.familyRecyclerView)
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        familyMemberRecyclerView.layoutManager = linearLayoutManager
        // The adapter is given this activity, so it can reach the activity's public methods.
        familyMemberAdapter = FamilyMemberAdapter(this)
        familyMemberRecyclerView.adapter = familyMemberAdapter

    }

    private fun initFAB(){
        findViewById<ImageView>(R.id.addMemberFamilyActivityFAB).setOnClickListener(fabClickListener)
    }

    fun initSyncButton() {
        findViewById<Button>(R.id.syncButton).setOnClickListener(syncClickListener)
    }


    /**
     * A View-taking overload meant as a layout click handler; it runs the default back handling,
     * which ends in finish() and its reverse transition.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    /**
     * Built when the activity is constructed, but familyPresenter is read only on click, after
     * onCreate has set it.
     */
    internal var fabClickListener = View.OnClickListener {
        familyPresenter.notifyPresenterOfAddFamilyMember()
    }
    internal var syncClickListener = View.OnClickListener {
        familyPresenter.notifyPresenterOfSyncButtonClick()
    }

    /**
     * Same as startEditMemberActivity except for the event type and the flag that hides the remove
     * button, since a new member has nothing to remove yet.
     */
    fun startNewMemberActivity(familyMember: FamilyMember){
        val intent = Intent(this, FamilyDialogActivity::class.java)
        intent.putExtra("family_member", familyMember)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        intent.putExtra("hide_remove_button_boolean", true)
        startActivity(intent)
    }

    fun startEditMemberActivity(familyMember: FamilyMember){
        val intent = Intent(this, FamilyDialogActivity::class.java)
        intent.putExtra("family_member", familyMember)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        intent.putExtra("hide_remove_button_boolean", false)
        startActivity(intent)
    }

    fun showLoggedInBottomSheet(title: String?){
        // Order matters: indexes 0, 1 and 2 here map to change password, switch device and stop
        // syncing in loggedInBottomSheetClickListener.
        val listItems = arrayOf((getString(R.string.change_password)), (getString(R.string.switch_device)), (getString(R.string.stop_syncing)))

        val itemClick = FittedBottomSheetDialog(this)
        itemClick.show(listItems, title, loggedInBottomSheetClickListener)
    }

    fun showLoggedInAndFailedVerifyBottomSheet(title: String){
        // A single item whose index 0 goes to the failed-verification login path, not the plain
        // login used by the logged-out sheet.
        val listItems = arrayOf(getString(R.string.log_into_existing))

        val itemClick = FittedBottomSheetDialog(this)
        itemClick.show(listItems, title, loggedInAndFailedVerifyBottomSheetClickListener)
    }

    fun showLoggedOutBottomSheet(title: String?){
        val listItems = arrayOf(getString(R.string.log_into_existing))

        val itemClick = FittedBottomSheetDialog(this)
        itemClick.show(listItems, title, loggedOutBottomSheetClickListener)
    }

    fun showNeverLoginBottomSheet(title: String?){
        // Index 0 creates an account and index 1 logs in, matching
        // neverLoginBottomSheetClickListener.
        val listItems = arrayOf((getString(R.string.create_account)), (getString(R.string.log_into_existing)))

        val itemClick = FittedBottomSheetDialog(this)
        itemClick.show(listItems, title, neverLoginBottomSheetClickListener)
    }

    // Positions match the order of the items in the matching bottom sheet
    val loggedInBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface{
        override fun onClick(postion: Int) {
            // Positions not listed in the when block are ignored.
            when(postion){
                0 -> {familyPresenter.notifyPresenterOfChangePassword()}
                1 -> {familyPresenter.notifyPresenterOfSwitchDevice()}
                2 -> {familyPresenter.notifyPresenterOfStopSyncing()}
            }
        }
    }

    val loggedInAndFailedVerifyBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface{
        override fun onClick(postion: Int) {
            when(postion){
                0 -> {familyPresenter.notifyPresenterOfLogIntoExistingAndFailedVerify()}
            }
        }
    }

    val loggedOutBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface{
        override fun onClick(postion: Int) {
            when(postion){
                0 -> {familyPresenter.notifyPresenterOfLogIntoExisting()}
            }
        }
    }

    val neverLoginBottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface{
        override fun onClick(postion: Int) {
            when(postion){
                0 -> {familyPresenter.notifyPresenterOfCreateFamilyAccount()}
                1 -> {familyPresenter.notifyPresenterOfLogIntoExisting()}
            }
        }
    }

    fun displayChangePasswordDialog(){
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle(R.string.sent)
        alertDialog.setMessage(getString(R.string.password_reset_message))
        // The OK button only dismisses; the presenter is not told anything.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK"
        ) { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }

    fun displayStopSyncDialog(){
        val stopSyncAlert = AlertDialog.Builder(this).create()

        stopSyncAlert.setTitle(R.string.logout_message)
        stopSyncAlert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.logout)
        ) { dialog, _ -> familyPresenter.notifyPresenterOfLogoutClicked()
            dialog.cancel() }
        stopSyncAlert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel)
        ) { dialog, _ -> dialog.cancel() }

        stopSyncAlert.show()
    }
    fun disableLoadingDim() {

        // Fades from the dim colour back to the primary colour over 300 ms; the visibility check
        // keeps the fade-out from replaying when the overlay is already hidden.
        val colorDimFrom = ContextCompat.getColor(this, R.color.dimStatusBarFamily)
        val colorDimTo = ContextCompat.getColor(this, R.color.colorPrimaryFamily)
        if (findViewById<RelativeLayout>(R.id.dimmedLoading).visibility == View.VISIBLE) {
            SLViewUtils.generateAnimationSetForDimFadeOut(findViewById<RelativeLayout>(R.id.dimmedLoading), colorDimFrom, colorDimTo, 300, window).start()
        }
    }

    fun enableLoadingDim(loadingText: String) {
        // The text is set even when the dim is already showing, so a running overlay can change
        // its message without animating again.
        findViewById<TextView>(R.id.dimmedLoadingTextView).text = loadingText
        val colorDimFrom = ContextCompat.getColor(this, R.color.dimStatusBarFamily)
        val colorDimTo = ContextCompat.getColor(this, R.color.colorPrimaryFamily)
        if (findViewById<RelativeLayout>(R.id.dimmedLoading).visibility != View.VISIBLE) {
            // The colour arguments are reversed from disableLoadingDim, so this fades from the
            // primary colour to the dim colour.
            SLViewUtils.generateAnimationSetForDimFadeIn(findViewById<RelativeLayout>(R.id.dimmedLoading), colorDimTo, colorDimFrom, 300, window).start()
        }
    }

    fun startMemberSelectionActivity(){
        val intent = Intent(this, SelectMemberActivity::class.java)
        startActivity(intent)
    }
    fun startCreateActivity(){
        val intent = Intent(this, SyncCreateActivity::class.java)
        startActivity(intent)
    }

    fun startLoginActivity(){
        val intent = Intent(this, SyncLoginActivity::class.java)
        startActivity(intent)
    }

    fun startVerifyActivity(){
        val intent = Intent(this, SyncVerifyEmailActivity::class.java)
        startActivity(intent)
    }

    fun startInviteActivity(memberName: String, email: String){
        val intent = Intent(this, InviteToSyncActivity::class.java)
        intent.putExtra("name", memberName)
        intent.putExtra("email", email)
        // The app-wide mustBypassPasscodeActivity flag is set before leaving for the invite
        // screen.
        StartApp.mustBypassPasscodeActivity = true
        // The result is handled in onActivityResult under INVITE_RESULT.
        startActivityForResult(intent, FamilyPresenter.INVITE_RESULT)

    }

    /**
     * Routes results by request code; cancelled results and unknown codes fall through with no
     * action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to
        if (requestCode == FamilyPresenter.INVITE_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // On success, the invite screen's "result email" extra goes to the presenter; if
                // that extra is missing, nothing happens.
                data!!.getStringExtra("result email")?.let {
                    familyPresenter.notifyPresenterOfInviteRequest(it)
                }
            }
        } else if (requestCode == FamilyPresenter.EMAIL_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK from the email chooser is taken as a successful invite.
                familyPresenter.notifyPresenterOfSuccessfulInvite()
            }
        }
    }

    fun startEmailIntent(
        emailAddress: String,
        subject: String,
        bodyInHTML: String) {

        // ACTION_SENDTO with a bare "mailto:" URI limits the choices to email apps, while
        // EXTRA_EMAIL supplies the recipient.
        var emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailAddress))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        // The HTML body is converted to styled text so the mail app shows formatting, not raw
        // tags.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyInHTML))
        // The chooser lets the user pick an app, and its result returns under EMAIL_RESULT.
        emailIntent = Intent.createChooser(emailIntent, "Send mail...")
        startActivityForResult(emailIntent, FamilyPresenter.EMAIL_RESULT)
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish() so that leaving slides the opposite way to the entry
        // transition set in onCreate.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)


    }


}
