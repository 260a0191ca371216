/*
 * A search filter that can travel between Android components as a Parcelable: a date range,
 * include flags for each category, family member ids and the BaseModel fields. writeToParcel and
 * the Parcel constructor must handle the same fields in the same order, and CREATOR rebuilds each
 * instance through that constructor.
 */
package com.galbetra.familyorganizer.Model2

import android.os.Parcel
import android.os.Parcelable

import com.galbetra.familyorganizer.utils.DateUtility

import java.util.Date

class FilterSearch() : BaseModel(), Parcelable {

    var startDate: Date = Date()
    var endDate: Date = Date()
    var calendarCheck: Boolean = true
    var todoCheck: Boolean = true
    var recipesCheck: Boolean = true
    var checklistCheck: Boolean = true
    var stickyNotesCheck: Boolean = true
    var journalCheck: Boolean = true
    var walletCheck: Boolean = true
    var familyMemberIDList: MutableList<String> = ArrayList()

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added or moved on only
     * one side makes every later read take the wrong value.
     */
    constructor(`in`: Parcel) : this() {
        startDate = DateUtility.dateFromParcelNotNull(`in`)
        endDate = DateUtility.dateFromParcelNotNull(`in`)
        // Each flag arrives as an int: 1 becomes true and 0 becomes false, and any other nonzero
        // value would also become true.
        calendarCheck = `in`.readInt() != 0
        todoCheck = `in`.readInt() != 0
        recipesCheck = `in`.readInt() != 0
        checklistCheck = `in`.readInt() != 0
        stickyNotesCheck = `in`.readInt() != 0
        journalCheck = `in`.readInt() != 0
        walletCheck = `in`.readInt() != 0
        // Fills the list that already exists; familyMemberIDList starts empty here, so it ends up
        // holding the ids that were written.
        `in`.readStringList(familyMemberIDList)
        `in`.readStringList(cblChannel)
        type = `in`.readString()
        // Unlike the two range dates, created_at is read back with dateFromParcel, not the NotNull
        // variant.
        created_at = DateUtility.dateFromParcel(`in`)
        _id = `in`.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        DateUtility.dateToParcel(startDate,dest)
        DateUtility.dateToParcel(endDate,dest)
        // Booleans are written as 1 or 0 to match the int reads in the constructor.
        dest.writeInt((if (calendarCheck) 1 else 0))
        dest.writeInt((if (todoCheck) 1 else 0))
        dest.writeInt((if (recipesCheck) 1 else 0))
        dest.writeInt((if (checklistCheck) 1 else 0))
        dest.writeInt((if (stickyNotesCheck) 1 else 0))
        dest.writeInt((if (journalCheck) 1 else 0))
        dest.writeInt((if (walletCheck) 1 else 0))
        dest.writeStringList(familyMemberIDList)
        dest.writeStringList(cblChannel)
        dest.writeString(type)
        DateUtility.dateToParcel(created_at, dest)
        dest.writeString(_id)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun docType(): String {
        return "DOC_TYPE_SHOPPING_LIST"
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<FilterSearch> {
            override fun createFromParcel(`in`: Parcel): FilterSearch {
                return FilterSearch(`in`)
            }

            // The Parcelable framework fills this null array with instances from createFromParcel.
            override fun newArray(size: Int): Array<FilterSearch?> {
                return arrayOfNulls(size)
            }
        }
    }
}
