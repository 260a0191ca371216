/*
 * Shows one of two update messages full screen, choosing the fragment from an int extra and then
 * handling the taps that fragment reports through its listener interface. A notice can be closed,
 * or hidden by storing a flag. The required variant blocks the back key and takes its content from
 * a remote config string. Taps end in an email draft or a viewed URL, each started only if an
 * installed app can handle the intent.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.get
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.galbetra.familyorganizer.Fragments.UpdateNoticeFragment
import com.galbetra.familyorganizer.Fragments.UpdateRequiredFragment
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R

class UpdateMessageActivity : AppCompatActivity(), UpdateNoticeFragment.UpdateNoticeFragmentListener, UpdateRequiredFragment.UpdateRequiredFragmentListener
{
    // Set in onCreate before the fragment is added; it is false only for the required message, so
    // onBackPressed swallows the back key and the user must act through the fragment.
    private var allowBack = true

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_message)

        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE)

        // get value for "update type key" - this will determine what kind of fragment gets loaded
        val updateType = intent.getIntExtra(UPDATE_TYPE_KEY, UPDATE_NOTICE)

        // A missing extra counts as a notice; any value other than the two constants adds no
        // fragment and leaves the container empty.
        when (updateType)
        {
            UPDATE_NOTICE ->
            {
                // notice
                allowBack = true
                val noticeFrag = UpdateNoticeFragment.newInstance()
                supportFragmentManager.beginTransaction().add(R.id.update_fragment_container, noticeFrag).commit()
            }
            UPDATE_REQUIRED ->
            {
                // this is the required, blocking notice - make sure the activity won't go away without a user
                //  action
                allowBack = false
                // The remote config value is read when this runs and passed on as a raw string for
                // the fragment to parse.
                val jsonStringForFrag = Firebase.remoteConfig["REMOTE_CONFIG_UPDATE_REQUIRED_JSON"].asString()
                val requiredFrag = UpdateRequiredFragment.newInstance(jsonStringForFrag)
                supportFragmentManager.beginTransaction().add(R.id.update_fragment_container,
                                                              requiredFrag).commit()
            }
        }
    }

    override fun onBackPressed()
    {
        // only go back if we're allowed to
        if (allowBack)
        {
            super.onBackPressed()
        }
    }

    override fun contactTapped(f: UpdateNoticeFragment)
    {
        composeEmail()
    }

    override fun okayTapped(f: UpdateNoticeFragment)
    {
        finish()
    }

    override fun hideTapped(f: UpdateNoticeFragment)
    {
        // commit() writes the flag synchronously, so it is stored before finish() tears the
        // activity down.
        LocalDataSource.getInstance(this@UpdateMessageActivity).sharedPreferences.edit()
            .putBoolean("UPDATE_NOTICE_HIDDEN", true).commit()
        finish()
    }

    override fun contactTapped(f: UpdateRequiredFragment, url: String?)
    {
        // if there is a url, open that url in a web browser, otherwise compose an email
        if (url != null)
        {
            openUrl(url)
        }
        else
        {
            composeEmail()
        }
    }

    override fun okayTapped(f: UpdateRequiredFragment, url: String?)
    {
        // if there is a url, open that url in a web browser, otherwise go to the app in the
        //  play store
        if (url != null)
        {
            openUrl(url)
        }
        else
        {
            // If no app handles the market scheme, openUrl finds no handler and the tap does
            // nothing.
            val uri = "market://details?id=com.galbetra.familyorganizer"
            openUrl(uri)
        }
    }

    // SENDTO with a bare mailto: URI matches only email apps; the recipient and subject come from
    // string resources.
    private fun composeEmail()
    {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.email)))
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject_update))
        intent.putExtra(Intent.EXTRA_TEXT, "\n\nApp Version: 1.1.13.20240830.1")

        // With no email app installed this is null, so nothing starts instead of startActivity
        // throwing ActivityNotFoundException.
        if (intent.resolveActivity(packageManager) != null)
        {
            startActivity(intent)
        }
    }

    // Uri.parse does not validate, so a malformed or unsupported URL just finds no handler and is
    // ignored.
    private fun openUrl(urlString: String)
    {
        val uri = Uri.parse(urlString)
        val openUrlIntent = Intent(Intent.ACTION_VIEW, uri)
        if (openUrlIntent.resolveActivity(packageManager) != null)
        {
            startActivity(openUrlIntent)
        }
    }

    // Values callers put in the launching Intent to choose which message is shown.
    companion object
    {
        const val UPDATE_NOTICE = 0
        const val UPDATE_REQUIRED = 1
        const val UPDATE_TYPE_KEY = "UPDATE_TYPE_KEY"
    }
}
