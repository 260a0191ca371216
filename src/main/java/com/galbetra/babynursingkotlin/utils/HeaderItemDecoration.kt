package com.galbetra.babynursingkotlin.utils

import android.graphics.Canvas
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the header of the topmost visible section drawn over the top of the list. The next
 * section's header, or a "see more" row, pushes it up and out as it scrolls in. A tap on the
 * drawn header goes to StickyHeaderInterface.headerTapped.
 */
class HeaderItemDecoration(recyclerView: RecyclerView, private val listener: StickyHeaderInterface) :
    RecyclerView.ItemDecoration() {

    interface StickyHeaderInterface {

        /**
         * Adapter position of the header of the section that itemPosition belongs to.
         */
        fun getHeaderPositionForItem(itemPosition: Int): Int

        /**
         * Layout resource of the header at headerPosition.
         */
        fun getHeaderLayout(headerPosition: Int): Int

        /**
         * Fills the floating header view with the data of the header at headerPosition.
         */
        fun bindHeaderData(header: View, headerPosition: Int)

        fun isHeader(itemPosition: Int): Boolean

        /**
         * Whether itemPosition is the "see more" row that closes a section.
         */
        fun isSeeMore(itemPosition: Int): Boolean

        /**
         * The drawn header was tapped.
         */
        fun headerTapped()
    }

    private var headerView: View? = null
    private var headerLayout = 0

    /**
     * Bottom edge of the header as last drawn, in list coordinates; 0 while none is drawn.
     */
    private var drawnHeaderBottom = 0f

    init {
        val gestureDetector = GestureDetector(recyclerView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return e.y >= 0 && e.y <= drawnHeaderBottom
            }
        })

        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Only the up event of a tap on the header is taken, so drags starting on it still
            // scroll, and the row beneath gets a cancel instead of a click.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (gestureDetector.onTouchEvent(e)) {
                    listener.headerTapped()
                    return true
                }
                return false
            }
        })
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        drawnHeaderBottom = 0f

        val topChild = parent.getChildAt(0) ?: return
        val topChildPosition = parent.getChildAdapterPosition(topChild)
        if (topChildPosition == RecyclerView.NO_POSITION) {
            return
        }

        // Once a "see more" row reaches the top, its section's header has already been pushed out
        if (listener.isSeeMore(topChildPosition)) {
            return
        }

        val headerPosition = listener.getHeaderPositionForItem(topChildPosition)
        if (!listener.isHeader(headerPosition)) {
            return
        }

        val header = getHeaderView(parent, headerPosition)
        listener.bindHeaderData(header, headerPosition)
        fixLayoutSize(parent, header)

        val childInContact = getChildInContact(parent, header.bottom)
        var offset = 0f
        if (childInContact != null) {
            val contactPosition = parent.getChildAdapterPosition(childInContact)
            if (contactPosition != RecyclerView.NO_POSITION && contactPosition != headerPosition &&
                (listener.isHeader(contactPosition) || listener.isSeeMore(contactPosition))) {
                offset = (childInContact.top - header.height).toFloat()
            }
        }

        c.save()
        c.translate(parent.paddingLeft.toFloat(), offset)
        header.draw(c)
        c.restore()

        drawnHeaderBottom = offset + header.height
    }

    /**
     * One header view is inflated per layout and reused for every section.
     */
    private fun getHeaderView(parent: RecyclerView, headerPosition: Int): View {
        val layoutResId = listener.getHeaderLayout(headerPosition)
        var header = headerView
        if (header == null || layoutResId != headerLayout) {
            header = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            headerView = header
            headerLayout = layoutResId
        }
        return header!!
    }

    /**
     * The child whose vertical bounds include contactPoint, the bottom edge of the header.
     */
    private fun getChildInContact(parent: RecyclerView, contactPoint: Int): View? {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.bottom > contactPoint && child.top <= contactPoint) {
                return child
            }
        }
        return null
    }

    /**
     * The header is not a child of the list, so it is measured and laid out here: as wide as the
     * list inside its padding, as tall as its content wants.
     */
    private fun fixLayoutSize(parent: ViewGroup, view: View) {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(parent.height, View.MeasureSpec.UNSPECIFIED)

        val childWidthSpec = ViewGroup.getChildMeasureSpec(
            widthSpec, parent.paddingLeft + parent.paddingRight, view.layoutParams.width
        )
        val childHeightSpec = ViewGroup.getChildMeasureSpec(
            heightSpec, parent.paddingTop + parent.paddingBottom, view.layoutParams.height
        )

        view.measure(childWidthSpec, childHeightSpec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    }
}
