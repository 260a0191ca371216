/*
 * A recipe document with name, instructions, link, rating, ordering, ingredients, image name and
 * an s3Conversion marker. It is sent as a Parcelable through a write and read pair that must stay
 * in the same order. The ingredient list is kept out of JSON and travels only in parcels, where
 * each element goes through RecipeIngredient's own parcel code and CREATOR.
 */
package com.galbetra.familyorganizer.Model2

import android.os.Parcel
import android.os.Parcelable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.galbetra.familyorganizer.Models.SearchDataInterface

import java.io.Serializable
import java.util.Date

class Recipe() : BaseModel(), Parcelable, SearchDataInterface {

    var instructions: String = ""
    /**
     * ordering and starRating are parceled with toInt(), so a starRating of 4.5 comes back as 4
     * and a Long is cut down to Int.
     */
    var ordering: Number = 0
    var recipeName: String = ""
    var starRating: Number = 0
    var recipeLink: String = ""
    @JsonIgnore
    var recipeIngredients: MutableList<RecipeIngredient>? = mutableListOf()
    @JsonInclude
    var recipeImageName: String? = null
    @JsonInclude
    var s3Conversion: Number? = null

    override fun docType(): String {
        return "DOC_TYPE_RECIPE"
    }

    override fun describeContents(): Int {
        return 0
    }
    constructor(parcel: Parcel) : this() {
        instructions = parcel.readString() ?: ""
        ordering = parcel.readInt()
        recipeName = parcel.readString() ?: ""
        starRating = parcel.readInt()
        recipeLink = parcel.readString() ?: ""
        // Copies the current list, which is empty from the primary constructor, then lets
        // readTypedList fill it with ingredients built by RecipeIngredient.CREATOR before storing
        // it back.
        val recipeIngredients : MutableList<RecipeIngredient> = this.recipeIngredients?.toMutableList() ?: mutableListOf()
        parcel.readTypedList(recipeIngredients, RecipeIngredient.CREATOR)
        this.recipeIngredients = recipeIngredients
        parcel.readStringList(cblChannel)
        recipeImageName = parcel.readString()
        // Read with readSerializable and cast back to Number?, so a null written by
        // writeSerializable comes back as null.
        s3Conversion = parcel.readSerializable() as Number?
        type = parcel.readString()
        // created_at travels as epoch milliseconds, which writeToParcel takes from
        // created_at.time.
        created_at = Date(parcel.readLong())
        _id = parcel.readString()
    }

    /**
     * Writes in exactly the order the Parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(instructions)
        parcel.writeInt(ordering.toInt())
        parcel.writeString(recipeName)
        parcel.writeInt(starRating.toInt())
        parcel.writeString(recipeLink)
        parcel.writeTypedList(recipeIngredients)
        parcel.writeStringList(cblChannel)
        parcel.writeString(recipeImageName)
        // Number values such as Integer or Double are serializable, so the cast holds for them.
        parcel.writeSerializable(s3Conversion as Serializable?)
        parcel.writeString(type)
        parcel.writeLong(created_at.time)
        parcel.writeString(_id)
    }

    companion object {
        val TAG = "Recipe"
        @JvmField
        val CREATOR = object : Parcelable.Creator<Recipe> {
            override fun createFromParcel(parcel: Parcel): Recipe {
                return Recipe(parcel)
            }

            override fun newArray(size: Int): Array<Recipe?> {
                return arrayOfNulls(size)
            }
        }
    }

}
