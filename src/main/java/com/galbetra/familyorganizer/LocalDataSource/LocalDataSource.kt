/*
 * Keeps the app's settings and small bits of state in one private SharedPreferences file and
 * exposes them as Kotlin properties. Each getter reads a key with a default, and each setter
 * writes through an editor committed with apply(). The companion's getInstance builds the single
 * instance on its first call. Reminders and calendar ids are stored as string sets, the purchase
 * record as Gson JSON, and one date as epoch milliseconds. The ad decision in mustShowAds combines
 * the decoded purchase record's expiration date with its recipient flag.
 */
package com.galbetra.familyorganizer.LocalDataSource

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.google.gson.Gson
import com.galbetra.familyorganizer.Models.PurchaseModel
import java.util.Date

class LocalDataSource private constructor(context: Context) {
    /**
     * Opened once per instance with MODE_PRIVATE, so the file is readable by this app alone. The
     * members below all share this object, and because apply() updates the in-memory copy at once,
     * a read right after a write sees the new value.
     */
    val sharedPreferences: SharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)

    var selectedFamilyMemberId: String?
        get() = sharedPreferences.getString("selected_family_member_doc_id", null)
        /**
         * Java callers see this setter as setSelectedFamilyMember rather than the default derived
         * from the property name.
         */
        @JvmName("setSelectedFamilyMember")
        set(docId) {
            val editor = sharedPreferences.edit()
            // Removing the key on null brings back the getter's null default, so a cleared value
            // and a never-set value read the same.
            if (docId == null) {
                editor.remove("selected_family_member_doc_id")
            } else {
                editor.putString("selected_family_member_doc_id", docId)
            }
            editor.apply()
        }

    /**
     * Hands out sequential numbers starting at 0. The first call returns 0 and stores 1, the
     * second returns 1 and stores 2, and so on across restarts.
     */
    fun getAndIncrementNewAndroidCanendarColorNumber(): Int {
        var colorNumber = sharedPreferences.getInt("android_calendar_next_color", 0)
        val editor = sharedPreferences.edit()
        editor.putInt("android_calendar_next_color", colorNumber + 1)
        editor.apply()
        return colorNumber
    }

    @get:JvmName("getPendingReminders")
    var pendingReminders: MutableList<String>
        get() {
            // The set returned by getStringSet is copied into a new list, so the caller's changes
            // never touch the stored instance. The Elvis fallback covers a null return.
            val set = sharedPreferences.getStringSet("REMINDERS_SET", mutableSetOf()) ?: mutableSetOf()
            return set.toMutableList()
        }
        set(value) {
            // Converting to a set drops duplicates and order. A list written with two equal
            // entries reads back with one, in no fixed order.
            val set = value.toSet()
            val editor = sharedPreferences.edit()
            editor.putStringSet("REMINDERS_SET", set)
            editor.apply()
        }

    fun addSinglePendingReminder(string: String) {
        // Reads straight from preferences, edits a copy, and writes it back through the
        // pendingReminders setter. Adding a string that is already present leaves the stored set
        // unchanged.
        var currentList = sharedPreferences.getStringSet("REMINDERS_SET", mutableSetOf())?.toMutableList() ?: mutableListOf()
        currentList.add(string)
        pendingReminders = currentList
    }

    fun removePendingReminder(string: String) {
        var currentList = sharedPreferences.getStringSet("REMINDERS_SET", mutableSetOf())?.toMutableList() ?: mutableListOf()
        // Removing a string that isn't stored writes the same set back unchanged.
        currentList.remove(string)
        pendingReminders = currentList
    }

    /**
     * Reads 0 until a height has been stored. mainGrayAreaHeightInPx below follows the same
     * pattern.
     */
    var statusBarHeightInPx: Int
        get() = sharedPreferences.getInt("STATUS_BAR_HEIGHT_IN_PX", 0)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putInt("STATUS_BAR_HEIGHT_IN_PX", value)
            editor.apply()
        }

    var mainGrayAreaHeightInPx: Int
        get() = sharedPreferences.getInt("MAIN_GRAY_AREA_HEIGHT_IN_PX", 0)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putInt("MAIN_GRAY_AREA_HEIGHT_IN_PX", value)
            editor.apply()
        }

    @get:JvmName("getIsAllCalendarInShownState")
    @set:JvmName("setIsAllCalendarInShownState")
    var isAllCalendarInShownState: Boolean
        get() = sharedPreferences.getBoolean("SHOW_ALL_ANDROID_CALENDARS", false)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("SHOW_ALL_ANDROID_CALENDARS", isOn)
            editor.apply()
        }

    // region ADS ---------------------------------------------------------------------------------
    val premiumSubExpirationDate: Date?
        get() {
            // Decodes the stored JSON on every access. Yields null when there is no record, when
            // the JSON fails to parse, or when the record's expirationDate is null.
            getPurchaseModelObject()?.let { purchaseModelObject ->
                return purchaseModelObject.expirationDate
            }

            return null
        }

    val doesRecipientCorrespondsToPurchaseUDID: Boolean
        get() {
            // Returns true when no record decodes, so on its own this check does not force ads.
            getPurchaseModelObject()?.let {
                return it.doesRecipientCorrespondsToPurchaseUDID
            }

            return true
        }

    /**
     * Returns false only when a purchase record has an expiration date strictly after now and its
     * recipient flag is true. Example: an expiration date of tomorrow with the flag true gives
     * false. An expiration equal to now gives true, because after() is strict. No record at all
     * gives true.
     */
    fun mustShowAds(): Boolean {
        // Each of the two getters used here re-reads and decodes the purchase JSON separately.
        premiumSubExpirationDate?.let { expirationDate ->
            if (doesRecipientCorrespondsToPurchaseUDID) {
                return !expirationDate.after(Date())
            } else {
                return true
            }
        }

        return true
    }

    /**
     * A plain counter that reads 0 before the first write. Nothing in this class increments it.
     */
    var mainActivityCreateCount: Int
        get() = sharedPreferences.getInt("main_activity_create_count", 0)
        set(count) {
            val editor = sharedPreferences.edit()
            editor.putInt("main_activity_create_count", count)
            editor.apply()
        }

    /**
     * Each tutorial flag reads false until it is set. The stored keys use the TUTORAL spelling, so
     * changing a key string would make existing flags read false again.
     */
    var tutorialAllSet: Boolean
        get() = sharedPreferences.getBoolean("TUTORAL_ALL_SET_SHARED", false)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("TUTORAL_ALL_SET_SHARED", isOn)
            editor.apply()
        }

    var tutorialRotation: Boolean
        get() = sharedPreferences.getBoolean("TUTORAL_ROTATE_SHARED", false)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("TUTORAL_ROTATE_SHARED", isOn)
            editor.apply()
        }

    var tutorialSearch: Boolean
        get() = sharedPreferences.getBoolean("TUTORAL_SEARCH_SHARED", false)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("TUTORAL_SEARCH_SHARED", isOn)
            editor.apply()
        }

    var tutorialCalendar: Boolean
        get() = sharedPreferences.getBoolean("TUTORAL_CALENDAR_SHARED", false)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("TUTORAL_CALENDAR_SHARED", isOn)
            editor.apply()
        }

    // region ANDROID CALENDARS EVENT KITS --------------------------------------------------------
    var calIDSet: MutableSet<Long>
        get() {
            // SharedPreferences can store sets only as strings, so ids are saved as decimal text
            // and parsed back here. An entry that isn't a valid long would make toLong throw.
            val set = sharedPreferences.getStringSet("CAL_ID_LIST", mutableSetOf()) ?: mutableSetOf()
            return set.map { it.toLong() }.toMutableSet()
        }
        set(longSet) {

            // Each Long becomes its decimal string. For example, 42 is stored as "42", which the
            // getter turns back into 42.
            val stringSet = mutableSetOf<String>()
            longSet.forEach {
                stringSet.add(it.toString())
            }
            val editor = sharedPreferences.edit()
            editor.putStringSet("CAL_ID_LIST", stringSet)
            editor.apply()
        }

    /**
     * Reads -1 when no calendar id has been stored.
     */
    var selectedCalID: Long
        get() = sharedPreferences.getLong("SELECTED_CAL_ID", -1)
        set(calID) {
            val editor = sharedPreferences.edit()
            editor.putLong("SELECTED_CAL_ID", calID)
            editor.apply()
        }

    var selectedMusicUri: Uri?
        get() {
            // An empty string stands for "no URI" in both directions. The setter writes an empty
            // string for null, and the getter returns null for an empty or absent value.
            val uriString = sharedPreferences.getString("MUSIC_URI", "") ?: ""
            return if (uriString.isNotEmpty()) {
                Uri.parse(uriString)
            } else {
                null
            }
        }
        set(uri) {
            val editor = sharedPreferences.edit()
            if (uri == null) {
                editor.putString("MUSIC_URI", "")
            } else {
                editor.putString("MUSIC_URI", uri.toString())
            }
            editor.apply()
        }

    var selectedMusicTitle: String
        get() = sharedPreferences.getString("MUSIC_TITLE", "") ?: ""
        set(titleString) {
            val editor = sharedPreferences.edit()
            editor.putString("MUSIC_TITLE", titleString)
            editor.apply()
        }

    @get:JvmName("getIsPlayOnStartOn")
    @set:JvmName("setIsPlayOnStartOn")
    var isPlayOnStartOn: Boolean
        get() = sharedPreferences.getBoolean("MUSIC_PLAY_ON_START_IS_ON", true)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("MUSIC_PLAY_ON_START_IS_ON", isOn)
            editor.apply()
        }

    var mainEmail: String
        get() = sharedPreferences.getString("user_email", "") ?: ""
        set(email) {
            val editor = sharedPreferences.edit()
            editor.putString("user_email", email)
            editor.apply()
        }

    var currentFirebaseToken: String
        get() = sharedPreferences.getString("current_firebase_token", "") ?: ""
        set(firebaseToken) {
            val editor = sharedPreferences.edit()
            editor.putString("current_firebase_token", firebaseToken)
            editor.apply()
        }

    /**
     * This flag and passcodeString are separate keys, each written on its own.
     */
    var passcodeSelection: Boolean
        get() = sharedPreferences.getBoolean("has_passcode", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("has_passcode", value)
            editor.apply()
        }

    var passcodeString: String
        get() = sharedPreferences.getString("passcode_string", "") ?: ""
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putString("passcode_string", value)
            editor.apply()
        }

    var wasPreviouslyLogin: Boolean
        get() = sharedPreferences.getBoolean("previously_login", false)
        set(wasLogin) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("previously_login", wasLogin)
            editor.apply()
        }

    var hasPassedInitialSetup: Boolean
        get() = sharedPreferences.getBoolean("passed_initial_setup", false)
        set(hasPassed) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("passed_initial_setup", hasPassed)
            editor.apply()
        }

    var hasPassedInitialCreateMember: Boolean
        get() = sharedPreferences.getBoolean("passed_initial_create_member", false)
        set(hasPassed) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("passed_initial_create_member", hasPassed)
            editor.apply()
        }

    var filterMemberId: String
        get() = sharedPreferences.getString("filter member id", "") ?: ""
        set(memberId) {
            val editor = sharedPreferences.edit()
            editor.putString("filter member id", memberId)
            editor.apply()
        }

    var filterSearch: String
        get() = sharedPreferences.getString("filter search", "") ?: ""
        set(filterJson) {
            val editor = sharedPreferences.edit()
            editor.putString("filter search", filterJson)
            editor.apply()
        }

    var exporterData: String
        get() = sharedPreferences.getString("export type", "") ?: ""
        set(exporterJson) {
            val editor = sharedPreferences.edit()
            editor.putString("export type", exporterJson)
            editor.apply()
        }

    var weatherLocation: String
        get() = sharedPreferences.getString("WEATHER_LOCATION_STRING", "") ?: ""
        set(location) {
            val editor = sharedPreferences.edit()
            editor.putString("WEATHER_LOCATION_STRING", location)
            editor.apply()
        }

    @get:JvmName("getIsWeatherFeatureOn")
    @set:JvmName("setIsWeatherFeatureOn")
    var isWeatherFeatureOn: Boolean
        get() = sharedPreferences.getBoolean("WEATHER_FEATURE_IS_ON", true)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("WEATHER_FEATURE_IS_ON", isOn)
            editor.apply()
        }

    @get:JvmName("getIsWeatherOnFahrenheit")
    @set:JvmName("setIsWeatherOnFahrenheit")
    var isWeatherOnFahrenheit: Boolean
        get() = sharedPreferences.getBoolean("WEATHER_IS_ON_Fahrenheit", true)
        set(isOn) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("WEATHER_IS_ON_Fahrenheit", isOn)
            editor.apply()
        }

    /**
     * Serializes the whole model with Gson under purchase_model, replacing any earlier record.
     * getPurchaseModelObject decodes it back.
     */
    fun setPurchaseModelObject(purchaseModel: PurchaseModel) {
        val gson = Gson()
        val jsonString = gson.toJson(purchaseModel)

        val editor = sharedPreferences.edit()
        editor.putString("purchase_model", jsonString)
        editor.apply()
    }

    fun getPurchaseModelObject(): PurchaseModel? {
        val jsonString = sharedPreferences.getString("purchase_model", "")

        // isNullOrEmpty covers both an absent key and a stored empty string.
        if (!jsonString.isNullOrEmpty()) {
            try {
                // Parse errors are swallowed, so corrupt JSON reads as no record, and mustShowAds
                // then returns true.
                return Gson().fromJson(jsonString, PurchaseModel::class.java)
            } catch (ignore: Exception) {}
        }

        return null
    }

    var hasRated: Boolean
        get() = sharedPreferences.getBoolean("HAS_RATED", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("HAS_RATED", value)
            editor.apply()
        }

    /**
     * The value is persisted like the others, so it survives process restarts unless a caller
     * resets it.
     */
    var hasShownRateDuringThisSession: Boolean
        get() = sharedPreferences.getBoolean("HAS_SHOWN_RATE", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("HAS_SHOWN_RATE", value)
            editor.apply()
        }

    var hasShownLocationIntroView: Boolean
        get() = sharedPreferences.getBoolean("LOCATION_INTRO_SHOWN_KEY", false)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("LOCATION_INTRO_SHOWN_KEY", value)
            editor.apply()
        }

    var showMembersLocation: Boolean
        get() = sharedPreferences.getBoolean("SETTINGS_LOCATION_SHOW_MEMBERS", true)
        set(value) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("SETTINGS_LOCATION_SHOW_MEMBERS", value)
            editor.apply()
        }

    var lastSilentNotificationRequest: Date
        get() {
            // -1 marks an absent value. In that case the current time is returned, so a request
            // that was never recorded reads as made just now.
            val time = sharedPreferences.getLong("LAST_SILENT_NOTIFICATION_REQUEST", -1)
            if (time == -1L) {
                return Date()
            } else {
                return Date(time)
            }
        }
        set(date) {
            val editor = sharedPreferences.edit()
            // Stored as epoch milliseconds, which the getter wraps back into a Date.
            editor.putLong("LAST_SILENT_NOTIFICATION_REQUEST", date.time)
            editor.apply()
        }

    companion object {
        /**
         * Holds the single instance that getInstance creates. The private constructor leaves
         * getInstance as the way to obtain one.
         */
        private var ourInstance: LocalDataSource? = null

        fun getInstance(context: Context): LocalDataSource {
            // The context passed on the first call is the one used to open preferences. Contexts
            // passed on later calls are ignored.
            if (ourInstance == null) {
                ourInstance = LocalDataSource(context)
            }
            return ourInstance!!
        }

        /**
         * Name of the preferences file. A different name would open a separate file in which none
         * of the existing values can be found.
         */
        val SHARED_PREFERENCES = "family_organizer_shared_preferences"
    }
}
