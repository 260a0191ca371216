package com.galbetra.familyorganizer.Models;

/**
 * One calendar of the device's calendar provider. calID stays -1 for entries that are no device
 * calendar, such as the "no calendar" and "create new calendar" spinner rows.
 */
public class AndroidCalendarModel {
    private long calID = -1;
    private String displayName;
    private String accountName;
    private String ownerName;
    // a color int (CALENDAR_COLOR), not a resource id
    private int colorId;

    public long getCalID() {
        return calID;
    }

    public void setCalID(long calID) {
        this.calID = calID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public int getColorId() {
        return colorId;
    }

    public void setColorId(int colorId) {
        this.colorId = colorId;
    }
}
