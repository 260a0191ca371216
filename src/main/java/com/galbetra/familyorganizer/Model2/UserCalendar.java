/*
 * Document model for one calendar: it holds the calendar's identifier and title as public fields
 * with plain setters, and docType tags it as a user calendar.
 */
package com.galbetra.familyorganizer.Model2;

public class UserCalendar extends  BaseModel {
                // Property: calendarIdentifier
                public String calendarIdentifier;
                public void setCalendarIdentifier(String calendarIdentifier) { this.calendarIdentifier = calendarIdentifier; }
                // Property: calendarTitle
                public String calendarTitle;
                public void setCalendarTitle(String calendarTitle) { this.calendarTitle = calendarTitle; }

    /**
     * Both fields start as empty strings rather than null.
     */
    public UserCalendar () {
        calendarIdentifier = "";
        calendarTitle = "";
    }

                @Override
                public String docType() {
                    return "DOC_TYPE_USER_CALENDAR";
                }
}
