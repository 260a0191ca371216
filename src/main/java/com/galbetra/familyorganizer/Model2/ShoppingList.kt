/*
 * Holds a shopping list record on top of BaseModel and lets it travel through a Parcel.
 * writeToParcel and the Parcel constructor must keep exactly the same field order, since values
 * are read back by position, and CREATOR builds instances through that constructor. checkForNulls
 * strips a null listLastAccessed from a revision before BaseModel runs its own checks.
 */
package com.galbetra.familyorganizer.Model2

import android.os.Parcel
import android.os.Parcelable
import com.couchbase.lite.UnsavedRevision
import com.fasterxml.jackson.annotation.JsonIgnore
import com.galbetra.familyorganizer.utils.DateUtility
import java.util.Date

class ShoppingList() : BaseModel() {

    var listLastAccessed: Date? = Date()
    var shoppingListName: String = ""
    var ordering: Number = 1

    @JsonIgnore
    var shoppingListItems: MutableList<ShoppingListItem> = ArrayList()

    @JsonIgnore
    var itemCount: Int = 0

    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel always holds false here.
     */
    @JsonIgnore
    var isCompleted: Boolean = false

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        DateUtility.dateToParcel(listLastAccessed, dest)
        dest.writeString(shoppingListName)
        // ordering is a Number but is stored as an Int, so a value such as 1.5 comes back as 1.
        dest.writeInt(ordering.toInt())
        dest.writeTypedList(shoppingListItems)
        dest.writeInt(itemCount)
        dest.writeStringList(cblChannel)
        dest.writeString(type)
        DateUtility.dateToParcel(created_at, dest)
        dest.writeString(_id)
    }

    constructor(`in`: Parcel) : this() {
        listLastAccessed = DateUtility.dateFromParcel(`in`)
        shoppingListName = `in`.readString() ?: ""
        ordering = `in`.readInt()
        // Items are appended to the list the field initializer has already created, which is empty
        // at this point.
        `in`.readTypedList(shoppingListItems, ShoppingListItem.CREATOR)
        itemCount = `in`.readInt()
        `in`.readStringList(cblChannel)
        type = `in`.readString()
        created_at = DateUtility.dateFromParcel(`in`)
        _id = `in`.readString()
    }

    override fun docType(): String {
        return "DOC_TYPE_SHOPPING_LIST"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShoppingList> = object : Parcelable.Creator<ShoppingList> {
            override fun createFromParcel(`in`: Parcel): ShoppingList {
                return ShoppingList(`in`)
            }

            override fun newArray(size: Int): Array<ShoppingList?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun checkForNulls(unsavedRevision: UnsavedRevision?) {
        // Removing the key keeps the null out of the saved properties. This is done only when a
        // revision is passed in.
        if (listLastAccessed == null && unsavedRevision != null) {
            unsavedRevision.properties?.remove("listLastAccessed")
        }
        super.checkForNulls(unsavedRevision)
    }
}
