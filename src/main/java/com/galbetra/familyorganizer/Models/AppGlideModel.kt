/*
 * Identifies an image by its uri or, when uri is null, by _id plus attachmentName. toString,
 * equals and hashCode all switch on the same key, so they stay consistent with each other.
 */
package com.galbetra.familyorganizer.Models

import android.net.Uri

/**
 * AppGlideModel is the model for the view holders of full screen image viewing
 */
class AppGlideModel(val _id: String, val attachmentName: String) {
    var uri: Uri? = null

    override fun toString(): String {
        uri?.let { return (uri?.toString() ?: "") }

        return _id + attachmentName
    }

    override fun equals(other: Any?): Boolean {
        // When uri is set, this model equals any AppGlideModel with the same uri, whatever its _id
        // and attachmentName.
        uri?.let { return other is AppGlideModel && it == other.uri }

        return other is AppGlideModel && _id == other._id && attachmentName == other.attachmentName
    }

    override fun hashCode(): Int {
        uri?.let { return (uri?.hashCode() ?: 0) }

        return (_id + attachmentName).hashCode()
    }
}
