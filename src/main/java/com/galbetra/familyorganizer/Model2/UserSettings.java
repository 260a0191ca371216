package com.galbetra.familyorganizer.Model2;

import android.net.Uri;

public class UserSettings extends BaseModel {

    /**
     * Location starts enabled (1) and the other flags start at 0. locationData is left null.
     */
    public UserSettings() {
        locationEnabled = 1;
        selectedCalendarIdentifier = "";
        musicTitle = "";
        musicPlayOnStart = 0;
        weatherUnit = 0;
    }

    // Property: Location Enabled
    public Number locationEnabled;

    // Property: Selected Calendar Identifier
    public String selectedCalendarIdentifier;

    // Property: Music Title
    public String musicTitle;

    // Property: Music Play On Start
    public Number musicPlayOnStart;

    // Property: Location Data
    public Uri locationData;

    // Property: Weather Unit
    public Number weatherUnit;

    @Override
    public String docType() {
        return "DOC_TYPE_USER_SETTINGS";
    }
}
