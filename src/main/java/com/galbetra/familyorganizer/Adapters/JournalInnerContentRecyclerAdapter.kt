/*
 * Renders a journal as a RecyclerView list that mixes date headers, user entries and an add-entry
 * row, choosing each row's kind from the runtime class of its dataList item. getItemViewType maps
 * the item to a view-type constant, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder hands off to a bind method that checks both the holder type and the item type
 * again. Taps on an entry's text or on the add button are passed to the JournalActivity. Entry
 * images load asynchronously through DBDataSource and are applied on the main thread only if the
 * holder still shows the same entry.
 */
package com.galbetra.familyorganizer.Adapters

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.JournalActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Models.AutoJournalEntryData
import com.galbetra.familyorganizer.Models.JournalEntryDataInterface
import com.galbetra.familyorganizer.Models.JournalHeaderData
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateUtility

import java.lang.ref.WeakReference

class JournalInnerContentRecyclerAdapter(val journalActivity: JournalActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every callback reads items from this list by position. Assigning a new list does not notify
     * RecyclerView from inside this adapter, so the views keep showing the old rows until
     * something calls a notify method.
     */
    var dataList : List<JournalEntryDataInterface> = mutableListOf()

    val autoAddEntryClickListener = View.OnClickListener {
        journalActivity.notifyPresenterOfAddEntry()
    }

    /**
     * Finds the entry by going from the tapped view to its parent and reading the
     * ViewHolderUserEntry stored as that parent's tag, which itemView carries. If the parent has
     * no such tag, or entryData is still null before the first bind, the click is ignored.
     */
    val userEntryClickListener = View.OnClickListener { view ->

        view.parent?.let { nonNullParent ->

            if (nonNullParent is View) {

                nonNullParent.tag?.let { nonNullTag ->

                    if (nonNullTag is ViewHolderUserEntry) {

                        nonNullTag.entryData?.let { nonNullEntryData ->
                            journalActivity.notifyPresenterOfEditEntry(nonNullEntryData)
                        }
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {

            VIEW_TYPE_AUTO_ENTRY -> bindAutoEntryViewHolder(holder, position)
            VIEW_TYPE_ENTRY -> bindUserEntryViewHolder(holder, position)
            VIEW_TYPE_DATE_HEADER -> bindDateHeaderViewHolder(holder, position)
        }
    }

    /**
     * An item of any other class falls back to the add-entry type, so it is drawn as an add-entry
     * row.
     */
    override fun getItemViewType(position: Int) : Int {

        return when (dataList[position]) {
            is AutoJournalEntryData -> VIEW_TYPE_AUTO_ENTRY
            is Journal -> VIEW_TYPE_ENTRY
            is JournalHeaderData -> VIEW_TYPE_DATE_HEADER
            else -> VIEW_TYPE_AUTO_ENTRY
        }
    }

    /**
     * Like the auto-entry branch, the else branch builds a ViewHolderAuto, but it attaches no
     * click listener to the add button.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_AUTO_ENTRY -> {
                val view = parent.inflate(R.layout.item_entry_end_journal, false)

                val viewHolder = ViewHolderAuto(view)
                viewHolder.addEntryButton.setOnClickListener(autoAddEntryClickListener)

                return viewHolder
            }
            VIEW_TYPE_ENTRY -> {

                val view = parent.inflate(R.layout.item_entry_journal, false)
                return ViewHolderUserEntry(view)
            }
            VIEW_TYPE_DATE_HEADER -> {

                val view = parent.inflate(R.layout.item_entry_header_journal, false)
                return ViewHolderHeader(view)
            }
            else -> {

                val view = parent.inflate(R.layout.item_entry_end_journal, false)

                return ViewHolderAuto(view)
            }
        }
    }

    override fun getItemCount() : Int {

        return dataList.size
    }

    /**
     * Fills a user-entry row. Empty journal text hides the text view entirely rather than showing
     * a blank line.
     */
    fun bindUserEntryViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val jedi = dataList[position]

        if (holder is ViewHolderUserEntry && jedi is Journal) {
            holder.entryTime.text = DateUtility.smallTimeString(jedi.dateGMT)

            if (jedi.journalContent.equals("")) {
                holder.entryJournal.visibility = View.GONE
            }
            else {
                holder.entryJournal.visibility = View.VISIBLE
                holder.entryJournal.text = jedi.journalContent
            }

            if (jedi.journalImageName != null) {
                holder.entryImageContainer.visibility = View.VISIBLE
                holder.entryProgressBar.visibility = View.VISIBLE
                holder.entryImageView.setImageBitmap(null)
                // The weak reference stops the pending load from keeping the holder alive. The
                // identity check below discards the bitmap if the holder has been recycled for
                // another entry before the result arrives.
                val localHolder = WeakReference(holder)

                val dbHelper = DBDataSource.getInstance(StartApp.INSTANCE.applicationContext)
                dbHelper.getJournalAttachment(jedi, object : BitmapLoadListener {

                    override fun onCompleted(bitmap: Bitmap?) {

                        // The UI update is posted to the main looper because the listener's
                        // calling thread is not fixed here. Binding also runs on the main thread,
                        // so entryData is already set at the end of this bind before the runnable
                        // can run.
                        val mainHandler = Handler(Looper.getMainLooper())

                        val myRunnable = object : Runnable {
                            override fun run() {

                                localHolder.get()?.let { nonNullLocalHolder ->
                                    if (nonNullLocalHolder.entryData === jedi) {
                                        nonNullLocalHolder.entryProgressBar.visibility =  View.GONE
                                        nonNullLocalHolder.entryImageView.setImageBitmap(bitmap)
                                    }
                                }
                            }
                        }
                        mainHandler.post(myRunnable)
                    }

                    override fun onFailure(error: String?) {

                    }

                })
            }
            else {
                holder.entryImageContainer.visibility = View.GONE
            }

            // Hides the dotted connector only on the second-to-last position. For example, with 5
            // items only position 3 hides it, and every other position, including the last, shows
            // it.
            if (position == dataList.size - 2) {
                holder.dottedLineContainer.visibility = View.GONE
            }
            else {
                holder.dottedLineContainer.visibility = View.VISIBLE
            }

            // This is assigned last so that the click listener and the image callback's identity
            // check both see the entry now on screen.
            holder.entryData = jedi
        }
    }

    /**
     * The add-entry row has no data to bind, because its click listener is attached when the
     * holder is created.
     */
    fun bindAutoEntryViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val jedi = dataList[position]

        if (holder is ViewHolderAuto && jedi is AutoJournalEntryData) {

        }
    }

    fun bindDateHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val jedi = dataList[position]

        if (holder is ViewHolderHeader && jedi is JournalHeaderData) {
            holder.dateTextView.text = DateUtility.dateStringForJournalHeader(jedi.date)
        }
    }

    inner class ViewHolderAuto (itemView : View) : RecyclerView.ViewHolder(itemView) {

        val addEntryButton: ImageButton = itemView.findViewById(R.id.addEndButton)
    }

    /**
     * Stores itself as itemView's tag so that userEntryClickListener can reach it from a tapped
     * child view. entryTime also receives the holder as its tag.
     */
    inner class ViewHolderUserEntry (itemView : View) : RecyclerView.ViewHolder(itemView) {

        var entryData: Journal? = null

        val entryTime : TextView = itemView.findViewById(R.id.entryTime)
        val entryJournal : TextView = itemView.findViewById(R.id.entryJournal)
        val entryImageView : ImageView = itemView.findViewById(R.id.entryImageView)
        val entryImageContainer : CardView = itemView.findViewById(R.id.journalRoundedContainer)
        val dottedLineContainer : RelativeLayout = itemView.findViewById(R.id.dottedLineContainer)
        val entryProgressBar : ProgressBar = itemView.findViewById(R.id.entryProgressBar)

        init {
            itemView.tag = this

            entryTime.setOnClickListener(userEntryClickListener)
            entryTime.tag = this

            entryJournal.setOnClickListener(userEntryClickListener)

            // Image taps use adapterPosition rather than entryData. A tap made while the row has
            // no adapter position is ignored, and otherwise the raw list item is passed to the
            // presenter.
            entryImageContainer.setOnClickListener {

                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val tappedJedi = dataList[adapterPosition]
                journalActivity.journalPresenter.notifyPresenterOfJournalPhotoClick(tappedJedi)
            }
        }
    }

    inner class ViewHolderHeader (item : View) : RecyclerView.ViewHolder(item) {

        val dateTextView : TextView = itemView.findViewById(R.id.journalEntryDateTextView)
    }

    /**
     * These constants are returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        val VIEW_TYPE_AUTO_ENTRY = 0
        val VIEW_TYPE_ENTRY = 1
        val VIEW_TYPE_DATE_HEADER = 2
    }
}
