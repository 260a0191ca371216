/*
 * An ingredient document with a name, notes, an ordering that starts at 1 and a nullable
 * ingredientRecipe string, plus the BaseModel fields. It is a Parcelable so Recipe can write and
 * read its ingredient list as a typed list, with CREATOR building each element through the Parcel
 * constructor. Both parcel methods must keep the same field order.
 */
package com.galbetra.familyorganizer.Model2

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

class RecipeIngredient() : BaseModel(), Parcelable {
    var ingredientName: String = ""
    var notes: String = ""
    var ordering: Number = 1
    /**
     * Starts empty but may be null; writeString and readString keep a null through the parcel
     * round trip.
     */
    var ingredientRecipe: String? = ""
    
    override fun docType(): String {
        return "DOC_TYPE_RECIPE_INGREDIENT"
    }

    constructor(parcel: Parcel) : this() {
        // A null string read from the parcel becomes "" for the name and notes fields.
        ingredientName = parcel.readString() ?: ""
        notes = parcel.readString() ?: ""
        // ordering was written with toInt(), so a value of 2.7 is read back as 2.
        ordering = parcel.readInt()
        ingredientRecipe = parcel.readString()
        parcel.readStringList(cblChannel)
        type = parcel.readString()
        // The date comes back from epoch milliseconds written with writeLong.
        created_at = Date(parcel.readLong())
        _id = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order here must match the Parcel constructor exactly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ingredientName)
        parcel.writeString(notes)
        parcel.writeInt(ordering.toInt())
        parcel.writeString(ingredientRecipe)
        parcel.writeStringList(cblChannel)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RecipeIngredient> {
            override fun createFromParcel(parcel: Parcel): RecipeIngredient {
                return RecipeIngredient(parcel)
            }

            override fun newArray(size: Int): Array<RecipeIngredient?> {
                return arrayOfNulls(size)
            }
        }
    }
}
