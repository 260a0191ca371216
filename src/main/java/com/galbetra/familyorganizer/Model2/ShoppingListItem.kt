/*
 * Holds one shopping list item, linked to its list by the shoppingList string, and parcels it so a
 * ShoppingList can carry its items through writeTypedList. The Parcel constructor reads fields in
 * the exact order writeToParcel writes them, starting with completedGMT. Changing one side alone
 * shifts every later value. checkForNulls strips a null completedGMT from a revision before
 * calling BaseModel's checks.
 */
package com.galbetra.familyorganizer.Model2

import android.os.Parcel
import android.os.Parcelable
import com.couchbase.lite.UnsavedRevision
import com.galbetra.familyorganizer.Models.SearchDataInterface
import com.galbetra.familyorganizer.utils.DateUtility
import java.util.Date

class ShoppingListItem() : BaseModel(), SearchDataInterface {

    var itemDescription: String = ""
    var itemName: String = ""
    var ordering: Number = 0
    var shoppingList: String = ""
    /**
     * Null is allowed here. checkForNulls removes the key from a revision while it stays null.
     */
    var completedGMT: Date? = null

    constructor(parcel: Parcel) : this() {
        completedGMT = DateUtility.dateFromParcel(parcel)
        itemDescription = parcel.readString() ?: ""
        itemName = parcel.readString() ?: ""
        // Written as an Int, so an ordering of 2.7 is read back as 2.
        ordering = parcel.readInt()
        shoppingList = parcel.readString() ?: ""
        // readStringList fills the existing cblChannel list in place rather than replacing it.
        parcel.readStringList(cblChannel)
        type = parcel.readString()
        created_at = DateUtility.dateFromParcel(parcel)
        _id = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        DateUtility.dateToParcel(completedGMT, parcel)
        parcel.writeString(itemDescription)
        parcel.writeString(itemName)
        parcel.writeInt(ordering.toInt())
        parcel.writeString(shoppingList)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        DateUtility.dateToParcel(created_at, parcel)
        parcel.writeString(_id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShoppingListItem> = object : Parcelable.Creator<ShoppingListItem> {
            override fun createFromParcel(parcel: Parcel): ShoppingListItem {
                return ShoppingListItem(parcel)
            }

            override fun newArray(size: Int): Array<ShoppingListItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun docType(): String? {
        return "DOC_TYPE_SHOPPING_LIST_ITEM"
    }

    override fun checkForNulls(unsavedRevision: UnsavedRevision?) {
        if (completedGMT == null && unsavedRevision != null) {
            unsavedRevision.properties?.remove("completedGMT")
        }

        super.checkForNulls(unsavedRevision)
    }
}
