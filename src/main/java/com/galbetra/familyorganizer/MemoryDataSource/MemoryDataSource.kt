/*
 * Keeps bitmaps in process memory, in one map per document type string, each keyed by the document
 * id joined directly to the image name (id "doc1" with image "img" gives key "doc1img"). Every
 * read, write, removal and clear first picks its map through getBitmapCache, so any type string
 * not listed there uses one shared fallback map.
 */
package com.galbetra.familyorganizer.MemoryDataSource

import android.graphics.Bitmap

object MemoryDataSource {

    private val bitmapCacheJournal: HashMap<String, Bitmap?> = hashMapOf()
    private val bitmapCacheWallet: HashMap<String, Bitmap?> = hashMapOf()
    private val bitmapCacheBackground: HashMap<String, Bitmap?> = hashMapOf()
    private  val bitmapCacheFamilyMember: HashMap<String, Bitmap?> = hashMapOf()
    private  val bitmapCacheRecipe: HashMap<String, Bitmap?> = hashMapOf()

private  val bitmapCache: HashMap<String, Bitmap?> = hashMapOf()


    fun getBitmap(docType: String?, docId: String?, imageName: String): Bitmap? {
        // Null or empty arguments return null, the same result as a missing or removed entry.
        if (docId.isNullOrEmpty() || imageName.isEmpty() || docType.isNullOrEmpty()) return null
        return getBitmapCache(docType)[docId + imageName]
    }

    fun setBitmap(docType: String, docId: String, imageName: String, bitmap: Bitmap?): Boolean {
        // The type is not checked here, so an empty type string is stored in the fallback map.
        if (docId.isEmpty() || imageName.isEmpty()) return  false
        getBitmapCache(docType)[docId + imageName] = bitmap
        return true
    }

    fun removeBitmap(docType: String?, docId: String?, imageName: String): Boolean {
        if (docId.isNullOrEmpty() || imageName.isEmpty() || docType.isNullOrEmpty() ) return false
        // Stores null instead of deleting the key, so a later getBitmap returns null as if nothing
        // were cached.
        getBitmapCache(docType)[docId + imageName] = null
        return true
    }


    /**
     * Empties only the map chosen for this type; an unlisted type clears the shared fallback map.
     */
    fun clearBitmap(docType: String) {
        getBitmapCache(docType).clear()
    }

    /**
     * Exact string match; any other value falls through to bitmapCache.
     */
    private fun getBitmapCache(docType: String) = when (docType) {
        "DOC_TYPE_FAMILY_MEMBER" -> bitmapCacheFamilyMember
        "DOC_TYPE_JOURNAL" -> bitmapCacheJournal
        "DOC_TYPE_RECIPE" -> bitmapCacheRecipe
        "DOC_TYPE_BACKGROUND_PHOTO_DATA" -> bitmapCacheBackground
        "DOC_TYPE_WALLET_TRANSACTION" -> bitmapCacheWallet
        else -> bitmapCache
    }
}
