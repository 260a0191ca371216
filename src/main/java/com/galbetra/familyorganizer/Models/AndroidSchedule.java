/*
 * A calendar event record that holds the calendar and event ids, an all-day flag, a color, a name,
 * and current and original start/end dates. It travels between Android components as a Parcel and
 * is compared field by field through equal. Getters return "" for a null name and a new current
 * Date for any null date, so the sort, agenda and day keys, which are all taken from the start
 * date, never see null. Only the five scalar fields and the end and start dates are parcelled. The
 * two original dates are not, so a rebuilt copy holds its initializer values for them.
 */
package com.galbetra.familyorganizer.Models;

import android.os.Parcel;
import android.os.Parcelable;

import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.DateDataGenerator;

import java.util.Date;

public class AndroidSchedule implements DataModelInterface,
        AgendaDateDataInterface,
        SortedDataModel,
        Cloneable, Parcelable {
    //Parcelable
    public static Parcelable.Creator<AndroidSchedule> CREATOR = new Parcelable.Creator<AndroidSchedule>() {
        // Delegates to the Parcel constructor, which must read in the same order that
        // writeToParcel writes.
        @Override
        public AndroidSchedule createFromParcel(Parcel source) {
            return new AndroidSchedule(source);
        }

        @Override
        public AndroidSchedule[] newArray(int size) {
            return new AndroidSchedule[size];
        }
    };
    public long calID = 0L;
    public long eventID = 0L;
    public int allDay = 0;
    public int colorCode = -11163427;
    private String scheduleName = "";
    private Date endGMT = new Date();
    private Date startGMT = new Date();
    private Date originalEndGMT = new Date();
    private Date originalStartGMT = new Date();

    public AndroidSchedule() {
    }

    /**
     * Field initializers run before this body, so originalEndGMT and originalStartGMT keep the
     * Date created at construction time. Only the values read below come from the parcel.
     */
    public AndroidSchedule(Parcel in) {
        calID = in.readLong();
        eventID = in.readLong();
        allDay = in.readInt();
        colorCode = in.readInt();
        scheduleName = in.readString();
        // End is read before start, matching the order in writeToParcel. Swapping either side
        // alone would exchange the two dates.
        endGMT = dateFromParcel(in);
        startGMT = dateFromParcel(in);
    }

    /**
     * Compares all nine fields. The name and the four dates go through helpers that handle null.
     * The method does not override Object.equals, so hash-based collections and List.contains
     * ignore it. A null argument throws on the first field access.
     */
    public boolean equal(AndroidSchedule otherSchedule) {
        if (calID != otherSchedule.calID ||
                eventID != otherSchedule.eventID ||
                allDay != otherSchedule.allDay ||
                colorCode != otherSchedule.colorCode ||
                ! DateDataGenerator.INSTANCE.sameNullableStringValue(scheduleName, otherSchedule.scheduleName) ||
                ! DateDataGenerator.INSTANCE.sameNullableDateValue(endGMT, otherSchedule.endGMT) ||
                ! DateDataGenerator.INSTANCE.sameNullableDateValue(startGMT, otherSchedule.startGMT) ||
                ! DateDataGenerator.INSTANCE.sameNullableDateValue(originalEndGMT, otherSchedule.originalEndGMT) ||
                ! DateDataGenerator.INSTANCE.sameNullableDateValue(originalStartGMT, otherSchedule.originalStartGMT)) {

            return false;
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(calID);
        dest.writeLong(eventID);
        dest.writeInt(allDay);
        dest.writeInt(colorCode);
        dest.writeString(scheduleName);
        dateToParcel(endGMT, dest);
        dateToParcel(startGMT, dest);
    }

    /**
     * A stored -1 is the null marker written by dateToParcel. A real Date at -1 ms therefore comes
     * back as null.
     */
    private Date dateFromParcel(Parcel in) {
        Long dateMillis = in.readLong();
        if (dateMillis.equals(-1L)) {
            return null;
        }
        return new Date(dateMillis);
    }

    /**
     * Writes -1 in place of a null date so that dateFromParcel can restore the null.
     */
    private void dateToParcel(Date value, Parcel dest) {
        if (value == null) {
            dest.writeLong(-1);
        } else {
            Date val = value;
            dest.writeLong(val.getTime());
        }
    }

    /**
     * Kept as an int, 1 for true and 0 for false, so it parcels with writeInt.
     */
    public void setAllDay(boolean allday) {
        allDay = allday ? 1 : 0;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public void setEndGMT(Date endGMT) {
        this.endGMT = endGMT;
    }

    public void setStartGMT(Date startGMT) {
        this.startGMT = startGMT;
    }

    public void setOriginalEndGMT(Date originalEndGMT) {
        this.originalEndGMT = originalEndGMT;
    }

    public void setOriginalStartGMT(Date originalStartGMT) {
        this.originalStartGMT = originalStartGMT;
    }

    /**
     * Returns the int boxed as an Integer, typed as Number.
     */
    public Number getAllDay() {
        return allDay;
    }

    public int getColorCode() {
        return colorCode;
    }

    /**
     * Returns "" for a null name, which the sorted-name key relies on.
     */
    public String getScheduleName() {
        return scheduleName == null ? "" : scheduleName;
    }

    /**
     * A null end yields a fresh Date on each call, so two calls can return different times.
     */
    public Date getEndGMT() {
        if (this.endGMT == null) {
            return new Date();
        } else {
            return endGMT;
        }
    }

    public Date getStartGMT() {
        if (this.startGMT == null) {
            return new Date();
        } else {
            return startGMT;
        }
    }

    public Date getOriginalEndGMT() {
        if (originalEndGMT == null) {
            return new Date();
        } else {
            return originalEndGMT;
        }
    }

    public Date getOriginalStartGMT() {
        if (originalStartGMT == null) {
            return new Date();
        } else {
            return originalStartGMT;
        }
    }

    /**
     * Uses the start date's midnight as computed by CgUtils, so all events on one day share a
     * single key.
     */
    public Date getDayDate() {
        return CgUtils.midnight(getStartGMT());
    }

    @Override
    public Date getSortedDate() {
        return getStartGMT();
    }

    @Override
    public String getSortedName() {
        return getScheduleName();
    }

    /**
     * Constant rank that places schedules in search ordering relative to other models.
     */
    @Override
    public int getSearchOrder() {
        return 1;
    }

    @Override
    public Date getAgendaDate() {
        return getStartGMT();
    }

    @Override
    public Date getSortByDate() {
        return getStartGMT();
    }
}
