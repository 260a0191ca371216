/*
 * Holds app-wide keys, numeric settings and enums, plus a few static helpers over one private
 * SharedPreferences file. sharedPreferences and addToSharedPreferences both open the file named by
 * the preference_file_key string resource, so a value written through one is read through the
 * other. Weekday repeat rules appear in two forms: single-bit int constants that can be ORed into
 * a mask, and the ScheduleRepeatWeekdays enum, which holds the same bit values. repeatWeekdays
 * turns a day number from 1 to 7 into that enum. Most other members are string keys for Intent
 * extras, preferences and notifications, or enums whose getValue or toString give a number or a
 * display label.
 */
package com.galbetra.familyorganizer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AppConstants {

    private static final String TAG = "AppConstants";

    /**
     * Returns null for every scheduleID, so a caller never gets a map back and must handle null.
     */
    public static Map<String, Object> buildScheduleCalendarInfo(String scheduleID) {
        return null;
    }

    /**
     * Each weekday flag takes one bit, with Sunday lowest: sunday is 1 and saturday is 64 (1 <<
     * 6), so a set of days fits in seven bits. For example, monday | wednesday = 2 | 8 = 10, and
     * (mask & friday) != 0 tests a single day.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int sunday = 1 << 0;
    @SuppressWarnings("WeakerAccess")
    public static final int monday = 1 << 1;
    @SuppressWarnings("WeakerAccess")
    public static final int tuesday = 1 << 2;
    @SuppressWarnings("WeakerAccess")
    public static final int wednesday = 1 << 3;
    @SuppressWarnings("WeakerAccess")
    public static final int thursday = 1 << 4;
    @SuppressWarnings("WeakerAccess")
    public static final int friday = 1 << 5;
    @SuppressWarnings("WeakerAccess")
    public static final int saturday = 1 << 6;

    /**
     * Takes a day number, 1 for Sunday through 7 for Saturday, not a bit mask. repeatWeekdays(3)
     * returns tuesday, whose getValue is 4. Any value outside 1 to 7, such as 0, 8 or a combined
     * mask like 10, falls to the default and yields sunday.
     */
    public static ScheduleRepeatWeekdays repeatWeekdays(int value) {
        switch (value) {
            case 1:
                return ScheduleRepeatWeekdays.sunday;
            case 2:
                return ScheduleRepeatWeekdays.monday;
            case 3:
                return ScheduleRepeatWeekdays.tuesday;
            case 4:
                return ScheduleRepeatWeekdays.wednesday;
            case 5:
                return ScheduleRepeatWeekdays.thursday;
            case 6:
                return ScheduleRepeatWeekdays.friday;
            case 7:
                return ScheduleRepeatWeekdays.saturday;
            default:
                return ScheduleRepeatWeekdays.sunday;
        }
    }

    /**
     * Opens the app's private preferences file named by the preference_file_key resource. The
     * Context only supplies the name lookup and file access, so any Context of the app reaches the
     * same file.
     */
    public static SharedPreferences sharedPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /**
     * Writes a String or Boolean under key in the same file that sharedPreferences opens, and
     * returns the object unchanged. The type check uses exact class equality, so an Integer, a
     * Long or any other type writes nothing, though the editor is still committed. A null object
     * throws NullPointerException at getClass.
     */
    public static Object addToSharedPreferences(Context context, String key, Object object) {

        SharedPreferences sharedPref = context.getSharedPreferences(
                context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPref.edit();
        if (object.getClass() == String.class) {
            editor.putString(key, (String) object);
        } else if (object.getClass() == Boolean.class) {
            editor.putBoolean(key, (Boolean) object);
        }
        // commit blocks the calling thread until the edit is written to disk.
        editor.commit();
        editor.apply();
        return object;
    }

    public enum TextViewPosition {
        TOP, CENTER, BOTTOM,
    }

    public enum ScheduleRepeatIntervalType {
        dayOfTheMonth,
        lastDayOfTheMonth,
        weekOfTheMonth,
        lastWeekdayOfTheMonth,
        dayOfTheMonthOfTheYear,
        weekdayOfTheMonthOfTheYear,
        lastWeekdayOfTheMonthOfTheYear,
    }



    /**
     * These two Intent extra keys use the same location-address prefix as PACKAGE_NAME below, but
     * they are written out in full rather than built from it.
     */
    public static final String LOCATION_DATA_EXTRA = "com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA";

    public static final String RESULT_DATA_KEY = "com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY";

    // Authority of the export content provider
    public static final String AUTHORITY = "com.galbetra.familyorganizer.export.provider";

    /**
     * This is a compile-time constant, so any code that branches on it has the other branch
     * removed at compile time, and switching servers needs a rebuild.
     */
    public static final boolean USE_PRODUCTION_SERVERS = true;

    /**
     * A negative sentinel, kept apart from any real delay of zero or more.
     */
    public static final long NO_DELAY = -1;

    @SuppressWarnings("WeakerAccess")
    public static final String ANDROID_CALENDAR_OWNER_NAME = "Family Organizer";

    @SuppressWarnings("WeakerAccess")
    public static final String ANDROID_CALENDAR_ACCOUNT_NAME = "Family Organizer";

    @SuppressWarnings("WeakerAccess")
    public static final String ANDROID_CALENDAR_NEXT_COLOR = "android_calendar_next_color";

    public static final String CAL_ID_LIST = "CAL_ID_LIST";
    public static final String SELECTED_CAL_ID = "SELECTED_CAL_ID";

    public static final String WALLET_TRANSACTION = "WALLET_TRANSACTION";
    public static final String WALLET_MONTH_MODEL = "WALLET_MONTH_MODEL";

    public static final String EXPORTER = "export type";

    public static final String MAIN_ACTIVITY_CREATE_COUNT = "main_activity_create_count";

    public static final String BASE_MODEL_ITEM = "base model item";

    public static final String REMINDERS_SET = "REMINDERS_SET";

    public static final String SELECTED_FAMILY_MEMBER_DOC_ID = "selected_family_member_doc_id";

    public static final String ANDROID_CALENDAR_MESSAGE = "Please edit from the Family Organizer App.";

    /**
     * These int settings are not final, so any class can overwrite them at run time and every
     * later reader sees the new value; the numbers here are only starting values.
     */
    public static int DEFAULT_STICKY_HEIGHT = 190;
    public static int MAGIC_STICKY_HEIGHT_NUMBER = 24;
    public static int CALENDAR_MAX_THREE_ITEM_HEIGHT_IN_PIXELS = 2711;
    public static int DISPLAY_HEIGHT = 1080;
    public static int DISPLAY_WIDTH = 1080;
    public static int SIZE_OF_LOW_MEMORY_DEVICE = 800;
    public static int MAX_MAIN_ACTIVITY_PULL_DOWN_DP = 60;
    public static int MAX_DISPLAY_NUMBER_FOR_CALENDAR = 3;
    public static final String IS_FROM_MAIN = "IS_FROM_MAIN";

    public static final String Main_SCROLL_DATE = "main_scroll_date";
    public static final String INITIAL_SUBSCRIPTION_BOOLEAN = "initial_subscription_boolean";
    public static final String AVOID_DIM_ANIMATION = "AVOID_DIM_ANIMATION";

    public static final String DEFAULTS_USER_SYNCED = "DEFAULTS_USER_SYNCED";
    public static final String DEFAULTS_FAMILY_MEMBER_ID = "DEFAULTS_FAMILY_MEMBER_ID";
    public static final String PASSED_INITIAL_SETUP = "passed_initial_setup";
    public static final String PASSED_INITIAL_CREATE_MEMBER = "passed_initial_create_member";
    public static final String MEMBER_SELECTION_BYPASS = "MEMBER_SELECTION_BYPASS";
    public static final String NOTIFY_CB_DOC_CHANGED = "NOTIFY_CB_DOC_CHANGED";
    public static final String NOTIFY_CB_DOC_DELETED = "NOTIFY_CB_DOC_DELETED";
    public static final String NOTIFY_DEVICE_USER_CHANGED = "NOTIFY_DEVICE_USER_CHANGED";
    public static final String NOTIFY_SYNC_COMPLETED = "NOTIFY_SYNC_COMPLETED";
    public static final String NOTIFY_SYNC_PULL_IDLE = "NOTIFY_SYNC_PULL_IDLE";
    public static final String NOTIFY_SYNC_LOGOUT = "NOTIFY_SYNC_LOGOUT";
    public static final String PASSED_VERIFICATION = "passed_verification";
    public static final String PATCH_110_KEY = "PATCH_110_KEY";
    public static final String PATCH_110_SYNC_KEY = "PATCH_110_SYNC_KEY";
    /**
     * The stored key strings read NOTIFY_MANAGED_OBJECT_..., not NOTIFY_CB_DOC_..., so anything
     * that matches the raw text must use these values rather than the constant names.
     */
    public static final String NOTIFY_CB_DOC_KEY = "NOTIFY_MANAGED_OBJECT_KEY";
    public static final String NOTIFY_CB_DOC_IS_NEW_KEY = "NOTIFY_MANAGED_OBJECT_IS_NEW_KEY";
    public static final String NOTIFY_CB_DOC_TODO_CHECKBOX_KEY = "NOTIFY_CB_DOC_TODO_CHECKBOX_KEY";
    public static final String NOTIFY_CB_DOC_SENDER_KEY = "NOTIFY_MANAGED_OBJECT_SENDER_KEY";
    public static final String NOTIFY_EMAIL_INVITE_SENT = "NOTIFY_EMAIL_INVITE_SENT";
    public static final String CURRENT_FIREBASE_TOKEN = "current_firebase_token";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_TODO_ID_KEY = "notification_family_and_reminder_todo_key";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_SCHEDULE_ID_KEY = "notification_family_and_reminder_schedule_key";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_BUNDLE_KEY = "notification_family_and_reminder_bundle_key";
    public static final String NOTIFICATION_FAMILY_AND_REMINDER_CHANNEL_ID = "notification_family_and_reminder_channel_id";

    public static final String S3_IMAGE_BUCKET_WALLET_RECEIPT = "S3_IMAGE_BUCKET_WALLET_RECEIPT";
    public static final String S3_IMAGE_BUCKET_PROFILE = "S3_IMAGE_BUCKET_PROFILE";
    public static final String S3_IMAGE_BUCKET_JOURNAL = "S3_IMAGE_BUCKET_JOURNAL";
    public static final String S3_IMAGE_BUCKET_RECIPE = "S3_IMAGE_BUCKET_RECIPE";

    public static final String REMOTE_CONFIG_SYNC_ENABLED_KEY = "REMOTE_CONFIG_SYNC_ENABLED_KEY";
    public static final String REMOTE_CONFIG_UPDATE_REQUIRED = "REMOTE_CONFIG_UPDATE_REQUIRED";
    public static final String REMOTE_CONFIG_UPDATE_REQUIRED_JSON = "REMOTE_CONFIG_UPDATE_REQUIRED_JSON";
    public static final String REMOTE_CONFIG_UPDATE_REQUIRED_VERSION = "REMOTE_CONFIG_UPDATE_REQUIRED_VERSION";
    public static final String REMOTE_CONFIG_FB_CLOUD_BASE_URL = "REMOTE_CONFIG_FB_CLOUD_BASE_URL";
    public static final String HAS_PASSCODE = "has_passcode";
    public static final String COLOR_ID = "color_id";
    public static final String EMAIL = "email";
    public static final String EVENT_TYPE = "eventtype";
    public static final String FAMILY_MEMBER = "family_member";
    public static final String ID = "id";
    public static final String LAST_SILENT_NOTIFICATION_REQUEST = "LAST_SILENT_NOTIFICATION_REQUEST";
    public static final String LOCATION_INTRO_SHOWN_KEY = "LOCATION_INTRO_SHOWN_KEY";
    public static final String MAIN_GRAY_AREA_HEIGHT_IN_PX = "MAIN_GRAY_AREA_HEIGHT_IN_PX";
    public static final String NAME = "name";
    public static final String PASSCODE_STATE = "passcode_state";
    public static final String PASSCODE_STRING = "passcode_string";
    public static final String PREVIOUSLY_LOGIN = "previously_login";
    public static final String SETTINGS_LOCATION_SHOW_MEMBERS = "SETTINGS_LOCATION_SHOW_MEMBERS";
    public static final String STATUS_BAR_HEIGHT_IN_PX = "STATUS_BAR_HEIGHT_IN_PX";
    public static final String TEMP_PIC_PREFIX = "IMG";
    public static final String TUTORAL_CALENDAR_SHARED = "TUTORAL_CALENDAR_SHARED";
    public static final String TUTORAL_ALL_SET_SHARED = "TUTORAL_ALL_SET_SHARED";
    public static final String TUTORAL_SEARCH_SHARED = "TUTORAL_SEARCH_SHARED";
    public static final String TUTORAL_ROTATE_SHARED = "TUTORAL_ROTATE_SHARED";
    public static final String UPDATE_NOTICE_HIDDEN = "UPDATE_NOTICE_HIDDEN";
    public static final String USER_EMAIL = "user_email";
    /**
     * Preference keys are case-sensitive, so the mixed-case value here must be matched exactly.
     */
    public static final String WEATHER_IS_ON_FAHRENHEIT = "WEATHER_IS_ON_Fahrenheit";
    public static final String WEATHER_LOCATION_STRING = "WEATHER_LOCATION_STRING";
    public static final String WEATHER_FEATURE_IS_ON = "WEATHER_FEATURE_IS_ON";

    public static final String FILTER_SEARCH = "filter search";
    public static final String FILTER_MEMBER_ID = "filter member id";

    public static final String RECIPE = "recipe";
    public static final String SHOPPINGLIST = "SHOPPINGLIST";
    public static final String RECIPE_ITEM = "recipeItem";

    public static final String SHOPPING_LIST_ITEM = "SHOPPINGLISTITEM";

    public static final String FROM_ADD_BUTTON_ACTIVITY = "FROM_ADD_BUTTON_ACTIVITY";
    public static final String DISABLED_BACK_BUTTON = "DISABLED_BACK_BUTTON";

    /**
     * PLAY_STORE_URI opens the store app through the market scheme. GOOGLE_PLAY_URL stops at the
     * id parameter, so a package name must be appended before it is used.
     */
    public static final String PLAY_STORE_URI = "market://details?id=com.galbetra.familyorganizer";
    public static final String APPLE_PLAY_URL = "http://apple.co/2aFo9KF";
    public static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
    public static final String SHARE_SUBJECT = "Check out Family Organizer";
    /**
     * A format string for String.format with two %s slots: the first takes the iOS link and the
     * second the Android link, in that order.
     */
    public static final String SHARE_MESSAGE = "Check out this app:\n\nFamily Organizer for iOS\n%s\n\nFamily Organizer for Android\n%s";

    public static final String DELETED_BACKGROUND_PHOTOS = "deleted_background_photos";

    public static final String PREFERENCES = "my preferences";

    // Location
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * PACKAGE_NAME serves only as a prefix for keys such as RECEIVER, which is that prefix plus
     * .RECEIVER; it differs from the app's own package.
     */
    public static final String PACKAGE_NAME = "com.google.android.gms.location.sample.locationaddress";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    /**
     * These three keys share one string, and RESULT_SHOPPING_LIST shares RESULT_POSITION's string.
     * An Intent or Bundle can therefore hold only one value per shared string, and putting one key
     * overwrites the others.
     */
    public static final String RESULT_ADDED_BACKGROUND_ID = "new ingredient";
    public static final String RESULT_REMOVED_BACKGROUND_ID = "new ingredient";
    public static final String RESULT_INGREDIENT = "new ingredient";
    public static final String RESULT_POSITION = "result position";
    public static final String RESULT_DIALOG_TITLE = "title";
    public static final String RESULT_DELETE_ITEM = "remove";
    public static final String RESULT_CHECKLIST = "checklist";
    public static final String RESULT_SHOPPING_LIST = "result position";
    public static final String RESULT_COLOR_ID = "color";
    public static final String RESULT_ITEM = "item";
    public static final String RESULT_DESCRIPTION = "description";
    public static final String RESULT_EMAIL = "result email";
    public static final String HIDE_REMOVE_BUTTON_BOOLEAN = "hide_remove_button_boolean";
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final int EMAIL_INTENT = 22;
    public static final String POSITION = "position";

    public static final String ONLY_SUBMIT = "ONLY_SUBMIT";
    public static final String ONLY_CHECKBOX = "ONLY_CHECKBOX";
    /**
     * TITLE has the same value as RESULT_DIALOG_TITLE, so both address the same entry in a Bundle.
     */
    public static final String TITLE = "title";
    public static final String URI = "uri";
    public static final String DATE = "date";
    public static final String RECIPE_TYPE = "recipetype";
    public static final String SCHEDULE = "schedule";
    public static final String SCHEDULE_ID = "schedule_id";
    public static final String TODO = "todo";
    public static final String TODO_ID = "todo_id";

    public static final String IS_NEW_ENTRY = "IS_NEW_ENTRY";
    public static final String IS_SETUP = "IS_SETUP";
    public static final String ANIMATION_NEEDED = "ANIMATION_NEEDED";


    public static final String AD_PREFERENCE = "AD_PREFERENCE";
    public static final String URI_NEEDS_ROTATION = "uri_needs_rotation";
    public static final String PURCHASE_MODEL = "purchase_model";

    public static final String MUSIC_URI = "MUSIC_URI";
    public static final String MUSIC_TITLE = "MUSIC_TITLE";
    public static final String MUSIC_PLAY_ON_START_IS_ON = "MUSIC_PLAY_ON_START_IS_ON";

    public static final String CURRENT_VERSION_STRING_KEY = "CURRENT_VERSION_STRING_KEY";
    public static final String HAS_SHOWN_RATE = "HAS_SHOWN_RATE";
    public static final String HAS_RATED = "HAS_RATED";

    public static final String DEFAULTS_HAS_PROMPTED_REMOTE = "DEFAULTS_HAS_PROMPTED_REMOTE";

    public static final String DEFAULTS_ASSIGN_OWNER_EMAIL = "DEFAULTS_ASSIGN_OWNER_EMAIL";

    public static final String SHOW_ALL_ANDROID_CALENDARS = "SHOW_ALL_ANDROID_CALENDARS";

    public static final long SECONDS_BEFORE_NOTIFY_PULL_IDLE = 5;

    /**
     * Each constant carries a fixed int from 0 to 4 through getValue. These equal ordinal() today,
     * but the explicit field keeps each number stable if the constants are reordered.
     */
    public static enum EditTextType {
        startDate(0), endDate(1), startTime(2), endTime(3), repeatUntil(4);

        int value;
        EditTextType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public static enum WalletEditTextType {
        date, repeatUntil
    }

    /**
     * Uses the same 0 to 4 numbering as EditTextType, except that slots 0 and 1 are due date and
     * due time, so a number alone does not tell which enum it came from.
     */
    public static enum TodoEditTextType {
        dueDate(0), dueTime (1), startTime(2), endTime(3), repeatUntil(4);

        int value;

        TodoEditTextType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Lowercase constants with no labels, kept separate from RepeatType below, which carries
     * display text.
     */
    public static enum ScheduleRepeatType {
        off, daily, weekly, biweekly, monthly, yearly, custom
    }

    /**
     * toString returns the label, so an ArrayAdapter or string concatenation shows text such as
     * Bi-Weekly, while name() still returns BiWeekly.
     */
    public static enum RepeatType {
        DoesNotRepeat("Does not repeat"), Daily("Daily"), Weekly("Weekly"), BiWeekly("Bi-Weekly"), Monthly("Monthly"), Yearly("Yearly"), Multiple("Multiple");
        String value;

        RepeatType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return this.value;
        }

        @Override
        public String toString()
        {
            return this.value;
        }
    }

    public static enum EventType {
        newEvent(0), editEvent(1);

        int value;

        EventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Each value is the same bit as the matching int constant above (monday is 2, equal to 1 <<
     * 1), so getValue results can be ORed into the same mask.
     */
    public static enum ScheduleRepeatWeekdays {
        sunday(1), monday(2), tuesday(4), wednesday(8), thursday(16), friday(32), saturday(64);

        int value;
        ScheduleRepeatWeekdays(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Has one constant for each entry of displayReminderTypes, in the same order, so ordinal()
     * indexes the label; for example, minutes has ordinal 2 and shows "minutes before".
     */
    public static enum ReminderType {
        off, onTime, minutes, hours, days, weeks
    }

    /**
     * The private name holds the display label. toString returns it, and equalsName compares it
     * with String.equals, so matching is exact and case-sensitive: equalsName("Auto & Gas") is
     * true for autoAndGas, while "auto & gas" and null are false.
     */
    public static enum WalletDefaultCategory {
        noCategory("No Category"), autoAndGas("Auto & Gas"), dining("Dining"), entertainment("Entertainment"), extracurriculars("Extracurriculars"), groceries("Groceries"), homeAndUtilities("Home & Utilities"), income("Income"), shopping("Shopping");
        private final String name;

        private WalletDefaultCategory(String s) {
            name = s;
        }

        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    public static enum Direction {
        LEFT, RIGHT,
    }

    public static enum PasscodeStates {
        SetPasscode, ReEnterPasscode, EnterPasscode, EnterOldPasscode, EnterNewPasscode, ReEnterNewPasscode, TurnOffPasscode
    }

    public static enum RecipeRatingType {
        On, Off, OnWithStarNotSelected
    }

    public static final String[] displayReminderTypes = {"Off", "On time", "minutes before", "hours before", "days before", "weeks before"};
    /**
     * Twelve text values from 5 to 60 in steps of 5; because they are strings, they need
     * Integer.parseInt before any arithmetic.
     */
    public static final String[] displayMinutesReminder = {"5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "60"};

    public static enum UnitType {
        Fahrenheit, Celsius,
    }

    public static enum ExportType {
        HTML, CSV,
    }

    public static enum AnimationState {
        NoChange, Show, Hide,
    }

    public static enum DataModelType {
        Schedule, Todo, Recipes, Checklists, StickyNotes, Journal, Wallet, AndroidSchedule
    }
}
