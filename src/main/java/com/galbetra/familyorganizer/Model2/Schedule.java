/*
 * A calendar event: name, notes, location, start, end, cancel and reminder times, color values,
 * reminder settings, repeat data and the ids of attached members. writeToParcel writes ints,
 * strings, dates (as epoch-millisecond longs, with -1 standing for null), the nested
 * ScheduleRepeat, two id lists and the id, and the Parcel constructor reads them back in that same
 * order. clone gives the copy its own Date objects so its times can be changed apart from the
 * original. equal compares the event's fields through null-aware DateDataGenerator helpers.
 * checkForNulls removes an empty reminder from a revision before it is saved.
 */
package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Models.AgendaDateDataInterface;
import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.CgUtils;
import com.galbetra.familyorganizer.utils.DateDataGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements Cloneable so that super.clone() in clone does not throw.
 */
public class Schedule extends BaseModel implements AgendaDateDataInterface, SortedDataModel, Cloneable {

    public Number allDay = 0;
    public Number colorCode = 0;
    /**
     * The reminder defaults to the minutes type, and its value is taken from the third entry of
     * AppConstants.displayMinutesReminder.
     */
    public Number reminderType = AppConstants.ReminderType.minutes.ordinal();
    public Number reminderValue = Integer.valueOf(AppConstants.displayMinutesReminder[2]);
    public String notes = "";
    public String scheduleName = "";
    public String location = "";
    /**
     * No default, so a new schedule carries null here, which the parcel stores as -1.
     */
    public Date cancelledGMT;
    public Date createdGMT = new Date();
    public Date endGMT = new Date();
    /**
     * Starts as null, and checkForNulls drops the key from the saved revision while it stays null.
     */
    public Date reminderGMT = null;
    public Date startGMT = new Date();
    /**
     * Private and null until set. writeParcelable and readParcelable carry it through the parcel.
     */
    private ScheduleRepeat scheduleRepeatObject;
    public String scheduleRepeat = "";
    public Set scheduleFamilyMember;
    public Number colorScheme = 0;
    public List<String> memberIds =  new ArrayList<>();
    /**
     * Ignored by Jackson, so it is not part of the serialized document, but it is still written to
     * and read from the parcel.
     */
    @JsonIgnore
    public List<String> isIncludedMemberIds =  new ArrayList<>();

    //id of this event in the default android calendar. Will be -1 if no corresponding android cal event
    @JsonIgnore
    public long tempAndroidCalId = -1;

    public Schedule() {
    }

    // Necessary boilerplate for Parcelable
    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    /**
     * The ints come first, then the strings, the five dates, the repeat object, the two lists and
     * finally _id. This must match writeToParcel step for step.
     */
    public Schedule(Parcel in) {

        // readInt gives back an int that is boxed into the Number field. Any fraction was already
        // dropped by intValue when the value was written.
        allDay = in.readInt();
        colorCode = in.readInt();
        colorScheme = in.readInt();
        reminderType = in.readInt();
        reminderValue = in.readInt();
        notes = in.readString();
        scheduleName = in.readString();
        location = in.readString();

        //These are Date objects, so will need extra handling when reading the parcel
        cancelledGMT = dateFromParcel(in);
        // Each call reads one long, so the five dates must stay in the same order as the
        // dateToParcel calls.
        createdGMT = dateFromParcel(in);
        endGMT = dateFromParcel(in);
        reminderGMT = dateFromParcel(in);
        startGMT = dateFromParcel(in);
        // The ScheduleRepeat class loader lets the parcel find that class's CREATOR.
        scheduleRepeatObject = in.readParcelable(ScheduleRepeat.class.getClassLoader());

        scheduleRepeat = in.readString();
        // Field initializers run before this body, so memberIds and isIncludedMemberIds are
        // already empty ArrayLists for readStringList to fill.
        in.readStringList(memberIds);
        in.readStringList(isIncludedMemberIds);
        _id = in.readString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() makes a shallow copy. The dates below are replaced with new Date objects,
        // so changing the copy's times leaves the original alone. cancelledGMT, the lists and
        // scheduleRepeatObject are still shared. createdGMT, endGMT and startGMT must be non-null.
        final Schedule schedule = (Schedule)super.clone();
        schedule.createdGMT = new Date(createdGMT.getTime());
        schedule.endGMT = new Date(endGMT.getTime());
        // reminderGMT is the only one of these dates that defaults to null, so it is copied only
        // when present.
        if (reminderGMT!=null) {
            schedule.reminderGMT = new Date(reminderGMT.getTime());
        }
        else {
            schedule.reminderGMT = null;
        }
        schedule.startGMT = new Date(startGMT.getTime());
        return schedule;
    }

    /**
     * allDay is compared directly and must be non-null on both sides. The other fields go through
     * DateDataGenerator helpers. createdGMT, the repeat fields, isIncludedMemberIds and _id are
     * not compared.
     */
    public boolean equal(Schedule schedule) {
        boolean equal = true;

        equal = equal && allDay.intValue() == schedule.allDay.intValue();
        equal = equal && DateDataGenerator.INSTANCE.sameNullableNumberIntValue(colorCode,schedule.colorCode);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableNumberIntValue(reminderType,schedule.reminderType);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableNumberIntValue(reminderValue,schedule.reminderValue);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableStringValue(notes,schedule.notes);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableStringValue(scheduleName,schedule.scheduleName);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableStringValue(location,schedule.location);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableDateValue(cancelledGMT,schedule.cancelledGMT);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableDateValue(endGMT,schedule.endGMT);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableDateValue(reminderGMT,schedule.reminderGMT);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableDateValue(startGMT,schedule.startGMT);
        equal = equal && DateDataGenerator.INSTANCE.sameNullableNumberIntValue(colorScheme,schedule.colorScheme);
        // tempAndroidCalId takes part in the check, so two otherwise identical schedules differ if
        // only one has a linked calendar event id.
        equal = equal && tempAndroidCalId == schedule.tempAndroidCalId;
        equal = equal && DateDataGenerator.INSTANCE.sameMemberIds(memberIds,schedule.memberIds);

        return equal;
    }


    //Parcel does not know about the date object, so we need to have this extra method to get the long value.
    private Date dateFromParcel(Parcel parcel) {
        // -1 is the marker for null. A real Date at -1 ms since the epoch would also come back as
        // null.
        Long value = parcel.readLong();
        if(value.equals(-1L)) {
            return null;
        } else {
            return new Date(value);
        }
    }

    /**
     * Writes -1 in place of a null date so that dateFromParcel can restore the null.
     */
    private void dateToParcel(Date date, Parcel parcel) {
        if(date == null) {
            parcel.writeLong(-1L);
        } else {
            parcel.writeLong(((Date) date).getTime());
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // intValue means these five Number fields must be non-null when the schedule is parcelled.
        parcel.writeInt(allDay.intValue());
        parcel.writeInt(colorCode.intValue());
        parcel.writeInt(colorScheme.intValue());
        parcel.writeInt(reminderType.intValue());
        parcel.writeInt(reminderValue.intValue());
        parcel.writeString(notes);
        parcel.writeString(scheduleName);
        parcel.writeString(location);

        //These are Date objects, so will need extra handling when writing the parcel
        dateToParcel(cancelledGMT, parcel);
        dateToParcel(createdGMT, parcel);
        dateToParcel(endGMT, parcel);
        dateToParcel(reminderGMT, parcel);
        dateToParcel(startGMT, parcel);
        // Writes the nested object using the same flags this method was given.
        parcel.writeParcelable(scheduleRepeatObject,i);
        parcel.writeString(scheduleRepeat);
        parcel.writeStringList(memberIds);
        parcel.writeStringList(isIncludedMemberIds);
        parcel.writeString(_id);
    }

    //Setters
    public void setAllDay(boolean allDayIn) {
        // Stored as 1 or 0 rather than as a boolean; getAllDay returns the Number.
        allDay = allDayIn ? 1 : 0;
    }

    public void setColorCode(Number colorCode) {
        this.colorCode = colorCode;
    }

    public void setReminderType(Number reminderType) {
        this.reminderType = reminderType;
    }

    public void setReminderValue(Number reminderValue) {
        this.reminderValue = reminderValue;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setCancelledGMT(Date cancelledGMT) {
        this.cancelledGMT = cancelledGMT;
    }

    public void setCreatedGMT(Date createdGMT) {
        this.createdGMT = createdGMT;
    }

    public void setEndGMT(Date endGMT) {
        this.endGMT = endGMT;
    }

    public void setStartGMT(Date startGMT) {
        this.startGMT = startGMT;
    }

    public void setScheduleRepeat(String scheduleRepeat) {
        this.scheduleRepeat = scheduleRepeat;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes by the caller show up here.
     */
    public void setMemberIds(ArrayList<String> memberIdsIn) {
        memberIds = memberIdsIn;
    }

    public void addMemberId(String memberId) {
        // memberIds can be null after setMemberIds(null), so the list is created on demand before
        // the add.
        if(memberIds == null ){
            memberIds = new ArrayList<>();
        }

        memberIds.add(memberId);
    }

    //getters
    public Number getAllDay() {
        return allDay;
    }

    public Number getColorCode() {
        return colorCode;
    }

    public Number getReminderType() {
        return reminderType;
    }

    public Number getReminderValue() {
        return reminderValue;
    }

    public String getNotes() {
        return notes;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public String getLocation() {
        return location;
    }

    public Date getCancelledGMT() {
        return cancelledGMT;
    }

    public Date getCreatedGMT() {
        return createdGMT;
    }

    public Date getEndGMT() {
        return endGMT;
    }

    public Date getStartGMT() {
        return startGMT;
    }

    /**
     * Passes startGMT to CgUtils.midnight; the result is what getSortedDate returns.
     */
    public Date getDayDate() {
        return CgUtils.midnight(startGMT);
    }

    public ScheduleRepeat getScheduleRepeatObject() {
        return scheduleRepeatObject;
    }

    public void setScheduleRepeatObject(ScheduleRepeat scheduleRepeatObject) {
        this.scheduleRepeatObject = scheduleRepeatObject;
    }

    public Number getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(Number colorScheme) {
        this.colorScheme = colorScheme;
    }

    public List<String> getMemberIds() {
        return memberIds;
    }

    @Override
    public Date getSortedDate() {
        return getDayDate();
    }

    @Override
    public String getSortedName() {
        return scheduleName;
    }

    @Override
    public Date getAgendaDate() {
        return startGMT;
    }

    @Override
    public Date getSortByDate() {
        return startGMT;
    }

    @Override
    public void checkForNulls(UnsavedRevision newRev) {
        if(reminderGMT == null) {
            newRev.getProperties().remove("reminderGMT");
        }
    }

    @Override
    public String docType() {
        return "DOC_TYPE_SCHEDULE";
    }

    @Override
    public int getSearchOrder() {
        return 1;
    }
}
