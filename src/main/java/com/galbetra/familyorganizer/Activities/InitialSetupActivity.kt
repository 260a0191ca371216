/*
 * Runs the first-launch setup screen, turning each button tap, the calendar permission answer and
 * each returned activity result into a call on InitialSetupPresenter. The presenter in turn drives
 * the screen through the public methods here: it shows or hides the blurred loading overlay, reads
 * and writes the member-size counter, and opens the next activity. onCreate must build the
 * presenter and wire the views before it reports completion, because every listener forwards to
 * that presenter. Results come back through onActivityResult, where the two request codes in the
 * companion object tell the family-dialog flow and the login flow apart.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.InitialSetupPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BlurBuilder

class InitialSetupActivity : AppCompatActivity() {

    lateinit var initialSetupPresenter: InitialSetupPresenter
    lateinit var displayMetrics: DisplayMetrics

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; they
     * must stay distinct.
     */
    companion object {
        val FAMILY_DIALOG_RESULT = 0
        val LOGIN_RESULT = 1
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_setup)
        overridePendingTransition(R.anim.fade_in_short,0)
        // Created before initSyncButton, because the layout listener registered there calls the
        // presenter.
        initialSetupPresenter = InitialSetupPresenter(this)
        displayMetrics = resources.displayMetrics
        // getMetrics overwrites the fields of the object fetched just above with the default
        // display's values, so heightPixels used by getCenterVerticalDisplayPx reflects that
        // display.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        initSyncButton()
        initialSetupPresenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        initialSetupPresenter.notifyPresenterOfOnResume()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == PermissionManager.REQUEST_CODE_FOR_CALENDAR){
            // An empty grantResults, which is what a cancelled request gives, yields no first
            // element, so the elvis falls back to false and counts as denied.
            val accessAllowed = grantResults?.firstOrNull()?.let {
                return@let (it == PackageManager.PERMISSION_GRANTED)
            } ?: false
            initialSetupPresenter.notifyPresenterOfCalendarAccessPermissionResult(accessAllowed)
        }
    }


    /**
     * Looks up the platform's "status_bar_height" dimension by name; getIdentifier returns 0 when
     * no such resource exists, and in that case the method returns 0 instead of a size.
     */
    fun retrieveStatusBarHeight(): Int {
        val resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android")
        var result = 0
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId)
        }
        return result
    }


    fun initSyncButton(){

        var welcomeButton = findViewById<TextView>(R.id.welcomeButton)
        var setupNewButton = findViewById<TextView>(R.id.setupNewButton)
        var loginExistingButton = findViewById<TextView>(R.id.loginExistingButton)
        var decreaseSizeButton = findViewById<ImageButton>(R.id.decreaseSizeButton)
        var increaseSizeButton = findViewById<ImageButton>(R.id.increaseSizeButton)
        var confirmMemberSizeButton = findViewById<ImageButton>(R.id.confirmMemberSizeButton)
        val dummyLayout = findViewById<RelativeLayout>(R.id.dummyLayout)
        val greatButton = findViewById<ImageButton>(R.id.greatButton)
        val lookingGoodButton = findViewById<ImageButton>(R.id.lookingGoodButton)
        welcomeButton.setOnClickListener(welcomeClickListener)
        setupNewButton.setOnClickListener(setupNewClickListener)
        loginExistingButton.setOnClickListener(loginExistingClickListener)
        decreaseSizeButton.setOnClickListener(decreaseSizeClickListener)
        increaseSizeButton.setOnClickListener(increaseSizeClickListener)
        confirmMemberSizeButton.setOnClickListener(confirmMemberSizeClickListener)
        greatButton.setOnClickListener(greatClickListener)
        lookingGoodButton.setOnClickListener(lookingGoodClickListener)
        // Fires after the layout pass, when views have measured sizes; the listener removes itself
        // first, so the presenter is told exactly once even though global layout events repeat.
        dummyLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                dummyLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                initialSetupPresenter.notifyPresenterOfDummyLayoutDrawn()
            }
        })

        findViewById<TextView>(R.id.notNowButton).setOnClickListener {
            initialSetupPresenter.notifyPresenterOfCalendarNotNowClick()
        }
        findViewById<TextView>(R.id.allowButton).setOnClickListener {
            initialSetupPresenter.notifyPresenterOfCalendarAllowClick()
        }
    }

    fun getCenterVerticalDisplayPx(): Int {
        // Integer division, e.g. heightPixels 1921 gives 960.
        return displayMetrics.heightPixels / 2
    }

    internal var welcomeClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfwelcomeClick()
    }

    internal var setupNewClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfSetupNewClick()
    }
    internal var loginExistingClickListener: View.OnClickListener= View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfLoginExistingClick()
    }

    internal var decreaseSizeClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfDecreaseSizeClick()
    }


    internal var increaseSizeClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfIncreaseSizeClick()
    }


    internal var confirmMemberSizeClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfConfirmMemberSizeClick()
    }

    internal var greatClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfGreatClick()
    }

    internal var lookingGoodClickListener: View.OnClickListener = View.OnClickListener {
        initialSetupPresenter.notifyPresenterOfLookingGoodClick()
    }


    /**
     * Takes a View parameter, as a click handler does, and only defers to the standard back
     * behaviour.
     */
    fun onBackPressed(v: View){
        super.onBackPressed()
    }


    fun disableLoadingBlur(){
        // Posted to the UI thread so the presenter may call this from a background thread.
        this@InitialSetupActivity.runOnUiThread {
            findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out_short))
            // Set to GONE right after the fade-out starts, so the overlay stops taking touches at
            // once.
            findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.GONE
        }
    }

    /**
     * Unlike disableLoadingBlur, this touches views directly, so callers must already be on the
     * main thread; the image from BlurBuilder is set before the overlay fades in.
     */
    fun enableLoadingBlur(){
        findViewById<ImageView>(R.id.blurredLoadingImageView).setImageBitmap(BlurBuilder.blur(this, 25.0f))
        findViewById<RelativeLayout>(R.id.blurredLoading).startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in_short))
        findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.VISIBLE
    }

    fun startSyncLoginActivity(){
        // Only the login and family-dialog launches ask for a result; the other start methods fire
        // and forget.
        startActivityForResult(Intent(this, SyncLoginActivity::class.java), LOGIN_RESULT)
    }

    fun startSyncCreateActivity(){
        startActivity(Intent(this, SyncCreateActivity::class.java))
    }

    fun startFamilyDialogActivity(familyMember: FamilyMember){

        val intent = Intent(this, FamilyDialogActivity::class.java)
        // Each extra is looked up by the receiving activity under exactly this key string, so
        // renaming one here breaks that lookup.
        intent.putExtra("family_member", familyMember)
        intent.putExtra("AVOID_DIM_ANIMATION", true)
        intent.putExtra("color_id", R.color.colorFamilyLightBlue)
        intent.putExtra("ONLY_SUBMIT", true)
        intent.putExtra("DISABLED_BACK_BUTTON", true)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        intent.putExtra("hide_remove_button_boolean", true)
        intent.putExtra("IS_SETUP", true)
        startActivityForResult(intent, FAMILY_DIALOG_RESULT)
    }

    fun startMainActivity(){
        startActivity(Intent(this, MainActivity::class.java))
    }

    fun startSyncVerifyActivity(){
        startActivity(Intent(this, SyncVerifyEmailActivity::class.java))
    }

    fun startInitialCreateMemberActivity() {
        startActivity(Intent(this, InitialCreateMemberActivity::class.java))
    }


    /**
     * Any parse failure, e.g. empty text or "abc", resets the visible counter to "3" and returns
     * 3, so the presenter always gets a usable number.
     */
    fun getCurrentSelectedMemberSize(): Int{
        val size = try {
            Integer.parseInt(findViewById<TextView>(R.id.memberDisplaySizeTextView).text.toString())
        } catch (e: Exception){
            findViewById<TextView>(R.id.memberDisplaySizeTextView).setText("3")
            3
        }
        return size
    }

    fun setCurrentSelectedMemberSize(newString: String){
        findViewById<TextView>(R.id.memberDisplaySizeTextView).text = newString
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // -1 is Activity.RESULT_OK, so a cancelled dialog or login (RESULT_CANCELED, 0) notifies
        // nothing.
        if (requestCode == FAMILY_DIALOG_RESULT && resultCode ==  -1) {
            initialSetupPresenter.notifyPresenterOfSuccessfulMemberCreation()
        }
        if (requestCode == LOGIN_RESULT && resultCode ==  -1) {
            initialSetupPresenter.notifyPresenterOfSuccessfulLogin()
        }
    }

    override fun finish(){
        super.finish()
    }
}
