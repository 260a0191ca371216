package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Recurrence rule for a Schedule. Only the numeric fields, until and _id travel through the
 * parcel.
 */
public class ScheduleRepeat extends BaseModel {

    /**
     * Left out of JSON and of the parcel.
     */
    @JsonIgnore
    public Set _repeatSchedules;

    public Set repeatSchedules;
    public Number interval = 0;
    public Number interval2 = 0;
    public Number interval3 = 0;
    public Number intervalType = 0;
    public Number repeatType = 0;
    public Date until = new Date();

    public ScheduleRepeat() {
    }

    // Necessary boilerplate for Parcelable
    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel in) {
            return new ScheduleRepeat(in);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    /**
     * Mirrors the write order in writeToParcel. repeatSchedules is not parceled and arrives null;
     * getRepeatSchedules then replaces it with an empty set. Numbers come back as Integer.
     */
    public ScheduleRepeat(Parcel in) {

        interval = in.readInt();
        interval2 = in.readInt();
        interval3 = in.readInt();
        intervalType = in.readInt();
        repeatType = in.readInt();

        //These are Date objects, so will need extra handling when reading the parcel
        until = dateFromParcel(in);

        _id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Each Number must be non-null, since intValue is called on it.
        parcel.writeInt(interval.intValue());
        parcel.writeInt(interval2.intValue());
        parcel.writeInt(interval3.intValue());
        parcel.writeInt(intervalType.intValue());
        parcel.writeInt(repeatType.intValue());

        //These are Date objects, so will need extra handling when writing the parcel
        dateToParcel(until, parcel);
        parcel.writeString(_id);
    }

    //Parcel does not know about the date object, so we need to have this extra
    //method to get the long value.
    private Date dateFromParcel(Parcel parcel) {
        Long value = parcel.readLong();
        // -1 marks a null until, so a Date at exactly -1 ms also reads back as null.
        if(value.equals(-1L)) {
            return null;
        } else {
            return new Date(value);
        }
    }

    private void dateToParcel(Date date, Parcel parcel) {
        if(date == null) {
            parcel.writeLong(-1L);
        } else {
            parcel.writeLong(((Date) date).getTime());
        }
    }

    //getters and setters:
    /**
     * Returns the repeated schedules, creating an empty set on first use.
     */
    public Set getRepeatSchedules()
    {
        if (repeatSchedules == null) {
            repeatSchedules = new HashSet();
        }

        // Returns the live set, so a caller's additions change this object.
        return repeatSchedules;
    }

    public void setRepeatSchedules(Set repeatSchedulesIn)
    {
        repeatSchedules = repeatSchedulesIn;
    }

    public void setInterval(Number interval) {
        this.interval = interval;
    }

    public void setInterval2(Number interval2) {
        this.interval2 = interval2;
    }

    public void setInterval3(Number interval3) {
        this.interval3 = interval3;
    }

    public void setIntervalType(Number intervalType) {
        this.intervalType = intervalType;
    }

    public void setRepeatType(Number repeatType) {
        this.repeatType = repeatType;
    }

    public void setUntil(Date until) {
        this.until = until;
    }

    @Override
    public String docType() { return "DOC_TYPE_SCHEDULE_REPEAT"; }
}
