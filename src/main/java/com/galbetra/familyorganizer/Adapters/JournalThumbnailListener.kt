package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.utils.BitmapLoadListener

/**
 * The holder must be a ViewHolderJournal, otherwise the cast throws on the main thread. Unlike the
 * other listeners, this one keeps a strong reference to the holder. A result is dropped once the
 * holder shows another journal.
 */
class JournalThumbnailListener(private val holder: RecyclerView.ViewHolder, private val journal: Journal) : BitmapLoadListener {
    override fun onCompleted(bitmap: Bitmap?) {
        Handler(Looper.getMainLooper()).post {
            (holder as MainInnerRecyclerAdapter.ViewHolderJournal).let {
                if (it.journalThumbnail.tag !== journal) return@post
                // The progress bar is hidden even when the bitmap is null.
                it.journalProgressBar.visibility = View.GONE
                it.journalThumbnail.setImageBitmap(bitmap)
                // WRAP_CONTENT lets the width follow the loaded bitmap.
                it.journalThumbnail.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
    }

    override fun onFailure(error: String?) {}
}
