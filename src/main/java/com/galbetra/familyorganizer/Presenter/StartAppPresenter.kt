/*
 * Runs the app's start-up work when the Application is created, and trims cached database data on
 * low memory. notifyPresenterOfOnCreate calls the steps in a fixed order. It records a version
 * string, initialises Firebase before remote config uses it and resets the saved home filter and
 * exporter defaults. Then it registers the notification channel, refreshes premium status, stores
 * display size, configures remote config and ads, and resets reminders, the selected family member
 * and member locations. State is shared through the LocalDataSource and DBDataSource singletons
 * and the AppConstants display fields.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import com.google.firebase.FirebaseApp
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.google.gson.Gson
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Billing.BillingSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.LocationSharingManager
import com.galbetra.familyorganizer.Model2.Exporter
import com.galbetra.familyorganizer.Model2.FilterSearch
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.AdMobManager
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear

import java.util.Calendar
import java.util.Date

class StartAppPresenter(val application: Application) {

    fun notifyPresenterOfOnCreate() {
        // commit writes the preference synchronously, so the value is stored before the rest of
        // start-up runs.
        LocalDataSource.getInstance(application.applicationContext).sharedPreferences.edit()
            .putString("CURRENT_VERSION_STRING_KEY", "1.1.13.20240830.1").commit()

        // Must come before setupRemoteConfig, since Firebase.remoteConfig needs the default
        // Firebase app to exist.
        FirebaseApp.initializeApp(application)

        processInitialExporterAndFilterData()

        createNotificationChannel()

        updatePremiumExpirationDateIfNeeded(application.applicationContext)

        storeDisplayHeightAndWidth()

        setupRemoteConfig()

        AdMobManager.initAdmob(application.applicationContext)

        // The in-memory flag is cleared on each launch, so its tracking starts fresh every time
        // the process starts.
        LocalDataSource.getInstance(application.applicationContext).hasShownRateDuringThisSession = false

        resetReminderNotifications()

        DBDataSource.getInstance(application.applicationContext).updateSelectedFamilyMember(application.applicationContext)

        LocationSharingManager.requestMemberLocations(application.applicationContext)
    }


    private fun resetReminderNotifications() {
        SLUtils.clearAndSetReminders(DBDataSource.getInstance(application.applicationContext), application.applicationContext, LocalDataSource.getInstance(application.applicationContext))
    }

    private fun storeDisplayHeightAndWidth(){
        val wm = application.getSystemService(Context.WINDOW_SERVICE)
        // getSystemService may return null or another type, so the cast is checked; if the check
        // fails, the previous AppConstants values stay.
        if(wm is WindowManager){
            val display = wm.defaultDisplay
            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)
            // Sizes are in pixels and captured once at start-up, so a later rotation does not
            // update them here.
            AppConstants.DISPLAY_WIDTH = displayMetrics.widthPixels
            AppConstants.DISPLAY_HEIGHT = displayMetrics.heightPixels
        }
    }

    private fun setupRemoteConfig() {
        val remoteConfig = Firebase.remoteConfig
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Fetched values are cached for at least one hour (3600 seconds) before another fetch
            // reaches the server.
            minimumFetchIntervalInSeconds = 3600L
        })
        // Defaults come from the prod or dev XML to match USE_PRODUCTION_SERVERS, and readers see
        // them until a fetched config is activated.
        val defaults = if(AppConstants.USE_PRODUCTION_SERVERS) R.xml.remote_config_defaults_prod else R.xml.remote_config_defaults_dev
        remoteConfig.setDefaultsAsync(defaults)
        // The returned task is not awaited, so the fetch and activation finish in the background
        // after onCreate returns.
        remoteConfig.fetchAndActivate()
    }

    private fun updatePremiumExpirationDateIfNeeded(context: Context) {
        val localDataSource = LocalDataSource.getInstance(context)
        val billingSource = BillingSource.getInstance(context)
        val authSource = AuthSource.getInstance()

        //if we have an expiration date already, update it with the most current data from purchases,
        //but if it is absent, restore purchases from the Play Store instead
        if (localDataSource.premiumSubExpirationDate != null) {
            DateDataGenerator.updatePremiumExpirationDateFromLocalDataPurchase(localDataSource, billingSource, null)
        } else {
            DateDataGenerator.purchaseRestoreFromPlayStore(authSource, localDataSource, billingSource, null)
        }
    }

    /**
     * Runs on every launch, so any previously saved filter, exporter data and member filter id are
     * overwritten with fresh defaults.
     */
    private fun processInitialExporterAndFilterData() {

        //generate initial search terms for home to use when first launching
        val localDataSource = LocalDataSource.getInstance(application.applicationContext)
        var gson = Gson()
        val dateFilter: FilterSearch = getNewFilterSearch()
        val filterSearchJson = gson.toJson(dateFilter)
        localDataSource.filterSearch = filterSearchJson

        //generate initial exporter data for exporter defaults
        val exporter: Exporter = getNewExporter()
        val exporterJson = gson.toJson(exporter)
        localDataSource.exporterData = exporterJson
        localDataSource.filterMemberId = ""
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel
        val name: CharSequence = application.getString(R.string.settings_family_and_reminder_notification_title)
        val description = application.getString(R.string.settings_family_and_reminder_notification_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Notifications must name this id to be posted on this channel; IMPORTANCE_HIGH lets them
        // show as heads-up alerts.
        val channel = NotificationChannel("notification_family_and_reminder_channel_id", name, importance)
        channel.description = description
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        val notificationManager = application.getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }

    private fun getNewFilterSearch(): FilterSearch {

        //filter range runs from one month ago to one month ahead, starting at midnight
        val dateFilter = FilterSearch()
        val nowPlusOne = Calendar.getInstance()
        nowPlusOne.add(Calendar.MONTH,-1) //month is now one month behind
        // The indexed set calls Calendar.set(year, month, day, hour, minute, second), zeroing the
        // time. Example: on day 15 of a month the start is day 15 of the previous month at
        // 00:00:00.000 and the end is day 15 of the next month; on day 31 the backward step clamps
        // to that month's last day.
        nowPlusOne[nowPlusOne.getYear(), nowPlusOne.getMonth(), nowPlusOne.getDay(), 0, 0] = 0
        nowPlusOne[Calendar.MILLISECOND] = 0
        val startDate: Date = nowPlusOne.time //starting here
        dateFilter.startDate = startDate
        nowPlusOne.add(Calendar.MONTH,2) //month is now one month ahead
        val endDate: Date = nowPlusOne.time //ending here
        dateFilter.endDate = endDate
        return dateFilter
    }

    private fun getNewExporter(): Exporter {

        val exporter = Exporter()
        //set export dates to a two-week range starting today
        val twoWeeksFromNow = Calendar.getInstance()
        twoWeeksFromNow[twoWeeksFromNow.getYear(), twoWeeksFromNow.getMonth(), twoWeeksFromNow.getDay(), 0, 0] =
            0
        twoWeeksFromNow[Calendar.MILLISECOND] = 0
        val startDate: Date = twoWeeksFromNow.time
        exporter.startDate = startDate
        // Adding 13 days to the start gives 14 calendar days counting both ends, for example day 1
        // to day 14, both at midnight.
        twoWeeksFromNow.add(Calendar.DAY_OF_MONTH, 13)
        val endDate: Date = twoWeeksFromNow.time
        exporter.endDate = endDate
        return exporter
    }

    // Responds to the onLowMemory() event by clearing cached
    // database information that isn't essential to the functioning of the app
    fun notifyPresenterOfLowMemory() {
        // Each call clears a separate cache on the shared singleton, and nothing here reloads
        // them.
        val dbDataSource = DBDataSource.getInstance(application.applicationContext)

        dbDataSource.clearCacheJournal()

        dbDataSource.clearCachePhotoData()

        dbDataSource.clearCacheRecipe()

        dbDataSource.clearCacheWalletTransaction()
    }

}
