package com.galbetra.familyorganizer.Model2;

import android.os.Parcel;
import android.os.Parcelable;

import com.couchbase.lite.UnsavedRevision;
import com.galbetra.familyorganizer.AppConstants;
import com.galbetra.familyorganizer.Models.SortedDataModel;
import com.galbetra.familyorganizer.utils.DateDataGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Todo extends BaseModel implements SortedDataModel {

    /**
     * Defaults: createdGMT, dueGMT and repeatUntil all start at the moment of construction, and
     * completedGMT, pinnedGMT and reminderGMT start null. Every repeat number is 0, and
     * reminderType holds the ordinal of ReminderType.onTime.
     */
    public Todo() {
        completedGMT = null;
        createdGMT = new Date();
        dueGMT = new Date();
        notes = "";
        pinnedGMT = null;
        reminderGMT = null;
        reminderType = AppConstants.ReminderType.onTime.ordinal();
        reminderValue = 0;
        repeatInterval = 0;
        repeatInterval2 = 0;
        repeatInterval3 = 0;
        repeatIntervalType = 0;
        repeatType = 0;
        repeatUntil = new Date();
        toDoName = "";
        memberIds = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
     * reordering a read or write on either side shifts every later value. Nullable dates come
     * through dateFromParcel, and memberIds gets a fresh list before readStringList fills it.
     */
    public Todo(Parcel in) {
        this.completedGMT = this.dateFromParcel(in);
        this.createdGMT = this.dateFromParcel(in);
        this.dueGMT = this.dateFromParcel(in);
        this.notes = in.readString();
        this.pinnedGMT = this.dateFromParcel(in);
        this.reminderGMT = this.dateFromParcel(in);
        this.reminderType = in.readInt();
        this.reminderValue = in.readInt();
        this.repeatInterval = in.readInt();
        this.repeatInterval2 = in.readInt();
        this.repeatInterval3 = in.readInt();
        this.repeatIntervalType = in.readInt();
        this.repeatType = in.readInt();
        this.repeatUntil = this.dateFromParcel(in);
        this.toDoName = in.readString();
        this.memberIds = new ArrayList<>();
        in.readStringList(this.memberIds);
        // readStringList fills the given list in place, so cblChannel must already hold a list
        // when this constructor runs.
        in.readStringList(this.cblChannel);
        this.type = in.readString();
        this.created_at = new Date(in.readLong());
        this._id = in.readString();
    }

    /**
     * Copies the items into a new list, so later changes to the caller's list do not reach
     * memberIds. A null argument leaves an empty list rather than null.
     */
    public void setFamilyMembers(List<String> familyMembers) {
        List<String> newFamilyMembes = new ArrayList<>();
        if (familyMembers != null) {
            for (String item : familyMembers) {
                newFamilyMembes.add(item);
            }
        }
        memberIds = newFamilyMembes;
    }

    /**
     * Compares only the editable fields; type, _id, created_at and the channel list are not
     * compared. Dates compare by millisecond value. The Number fields compare by intValue, so
     * Integer 3 and Double 3.0 count as equal, and so do 3 and 3.7. Nullable dates and member ids
     * are checked through the DateDataGenerator helpers.
     */
    public boolean equal(Todo other) {
        return DateDataGenerator.INSTANCE.sameNullableDateValue(this.completedGMT, other.completedGMT) &&
                this.createdGMT.getTime() == other.createdGMT.getTime() &&
                this.dueGMT.getTime() == other.dueGMT.getTime() &&
                this.notes.equals(other.notes) &&
                DateDataGenerator.INSTANCE.sameNullableDateValue(this.pinnedGMT, other.pinnedGMT) &&
                DateDataGenerator.INSTANCE.sameNullableDateValue(this.reminderGMT, other.reminderGMT) &&
                this.reminderType.intValue() == other.reminderType.intValue() &&
                this.reminderValue.intValue() == other.reminderValue.intValue() &&
                this.repeatInterval.intValue() == other.repeatInterval.intValue() &&
                this.repeatInterval2.intValue() == other.repeatInterval2.intValue() &&
                this.repeatInterval3.intValue() == other.repeatInterval3.intValue() &&
                this.repeatIntervalType.intValue() == other.repeatIntervalType.intValue() &&
                this.repeatType.intValue() == other.repeatType.intValue() &&
                this.repeatUntil.getTime() == other.repeatUntil.getTime() &&
                this.toDoName.equals(other.toDoName) &&
                DateDataGenerator.INSTANCE.sameMemberIds(this.memberIds, other.memberIds);
    }

    /**
     * Writes one value per field in the order the Parcel constructor reads them. The Number fields
     * are narrowed with intValue, so a reminderValue of 2.5 comes back as Integer 2. created_at is
     * written as raw milliseconds without the null marker, so it must be non-null here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        this.dateToParcel(this.completedGMT, dest);
        this.dateToParcel(this.createdGMT, dest);
        this.dateToParcel(this.dueGMT, dest);
        dest.writeString(this.notes);
        this.dateToParcel(this.pinnedGMT, dest);
        this.dateToParcel(this.reminderGMT, dest);
        dest.writeInt(this.reminderType.intValue());
        dest.writeInt(this.reminderValue.intValue());
        dest.writeInt(this.repeatInterval.intValue());
        dest.writeInt(this.repeatInterval2.intValue());
        dest.writeInt(this.repeatInterval3.intValue());
        dest.writeInt(this.repeatIntervalType.intValue());
        dest.writeInt(this.repeatType.intValue());
        this.dateToParcel(this.repeatUntil, dest);
        dest.writeString(this.toDoName);
        dest.writeStringList(this.memberIds);
        dest.writeStringList(this.cblChannel);
        dest.writeString(this.type);
        dest.writeLong(this.created_at.getTime());
        dest.writeString(this._id);
    }

    // -1 marks a null date
    private Date dateFromParcel(Parcel dest) {
        // Reads the long that dateToParcel wrote: -1 gives null, and any other value, such as
        // 1700, gives new Date(1700).
        Long time = dest.readLong();
        return time.equals(Long.valueOf(-1)) ? null : new Date(time);
    }

    /**
     * Partner of dateFromParcel: a null date is written as -1 and any other date as its epoch
     * milliseconds, so each date always takes exactly one long in the parcel.
     */
    private void dateToParcel(Date date, Parcel dest) {
        if (date == null)
            dest.writeLong(-1l);
        else
            dest.writeLong(date.getTime());
    }

    public static Parcelable.Creator<BaseModel> CREATOR = new Parcelable.Creator<BaseModel>() {
        @Override
        public BaseModel createFromParcel(Parcel source) {
            return new Todo(source);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };

    public List<String> getFamilyMembers() {
        return memberIds;
    }

    /**
     * True only when dueGMT is set and strictly earlier than the time of the call; a null due date
     * counts as not overdue.
     */
    public boolean isOverdue() {
        if (this.dueGMT != null && this.dueGMT.compareTo(new Date()) < 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Debug text with the name, the completed, due and created dates and created_at; a null date
     * prints as "null".
     */
    @Override
    public String toString() {
        return "Todo[" + this.toDoName + ", " + this.completedGMT + "," + this.dueGMT + "," + this.createdGMT + "," + this.created_at + "]";
    }

                // Property: completedGMT
                public Date completedGMT;
                public void setCompletedGMT(Date completedGMT) { this.completedGMT = completedGMT; }

                // Property: createdGMT
                public Date createdGMT;
                public void setCreatedGMT(Date createdGMT) { this.createdGMT = createdGMT; }

                // Property: dueGMT
                public Date dueGMT;
                public void setDueGMT(Date dueGMT) { this.dueGMT = dueGMT; }

                // Property: notes
                public String notes;


                // Property: pinnedGMT
                public Date pinnedGMT;
                public void setPinnedGMT(Date pinnedGMT) { this.pinnedGMT = pinnedGMT; }

                // Property: reminderGMT
                public Date reminderGMT;
                public void setReminderGMT(Date reminderGMT) { this.reminderGMT = reminderGMT; }

                // Property: reminderType
                public Number reminderType;
                public void setReminderType(Number reminderType) { this.reminderType = reminderType; }

                // Property: reminderValue
                public Number reminderValue;
                public void setReminderValue(Number reminderValue) { this.reminderValue = reminderValue; }

                // Property: repeatInterval
                public Number repeatInterval;
                public void setRepeatInterval(Number repeatInterval) { this.repeatInterval = repeatInterval; }

                // Property: repeatInterval2
                public Number repeatInterval2;
                public void setRepeatInterval2(Number repeatInterval2) { this.repeatInterval2 = repeatInterval2; }

                // Property: repeatInterval3
                public Number repeatInterval3;
                public void setRepeatInterval3(Number repeatInterval3) { this.repeatInterval3 = repeatInterval3; }

                // Property: repeatIntervalType
                public Number repeatIntervalType;
                public void setRepeatIntervalType(Number repeatIntervalType) { this.repeatIntervalType = repeatIntervalType; }

                // Property: repeatType
                public Number repeatType;
                public void setRepeatType(Number repeatType) { this.repeatType = repeatType; }

                // Property: repeatUntil
                public Date repeatUntil;
                public void setRepeatUntil(Date repeatUntil) { this.repeatUntil = repeatUntil; }

                // Property: toDoName
                public String toDoName;
                public void setToDoName(String toDoName) { this.toDoName = toDoName; }

                // Property: memberIds
                public List<String> memberIds;
                /**
                 * Stores the caller's list itself, unlike setFamilyMembers, which copies it.
                 */
                public void setMemberIds(ArrayList<String> memberIds) { this.memberIds = memberIds; }

                // Property: notes
                public void setNotes(String notes) { this.notes = notes; }

                // Method: addMemberId
                public void addMemberId(String memberId) {
                    // Creates the list on first use if it is null. Ids are appended without a
                    // duplicate check, so adding the same id twice keeps both.
                    if (memberIds == null) memberIds = new ArrayList<>();
                    memberIds.add(memberId);
                }

                /**
                 * When completedGMT, pinnedGMT, reminderGMT or repeatUntil is null, removes that
                 * key from the revision's property map, so the key is left out rather than stored
                 * with a null value. Other keys, including dueGMT, are left as they are.
                 */
                @Override
                public void checkForNulls(UnsavedRevision unsavedRevision) {
                    if (completedGMT == null) unsavedRevision.getProperties().remove("completedGMT");
                    if (pinnedGMT == null) unsavedRevision.getProperties().remove("pinnedGMT");
                    if (reminderGMT == null) unsavedRevision.getProperties().remove("reminderGMT");
                    if (repeatUntil == null) unsavedRevision.getProperties().remove("repeatUntil");
                }

                @Override
                public Date getSortedDate() {
                    return this.dueGMT;
                }

                @Override
                public String getSortedName() {
                    return this.toDoName;
                }

                @Override
                public String docType() {
                    return "DOC_TYPE_TODO";
                }

                /**
                 * Fixed value reported through SortedDataModel; WalletTransaction reports 5.
                 */
                @Override
                public int getSearchOrder() {
                    return 2;
                }
}
