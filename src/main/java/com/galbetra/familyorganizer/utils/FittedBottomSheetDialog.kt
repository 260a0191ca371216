/*
 * A bottom sheet dialog that lists strings, with an optional header and a delete row. It dims the
 * window behind it and does not close on outside taps. show inflates bottom_sheet_dialog and
 * connects the delete row to the optional DeleteItemBottomSheetListener. It connects the list
 * rows, through FittedBottomSheetAdapter, to the FittedBottomSheetInterface, and both paths
 * dismiss the dialog after the callback. The content is then set, and the sheet is fully expanded
 * once it appears.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galbetra.familyorganizer.R

class FittedBottomSheetDialog(context: Context) : BottomSheetDialog(context) {

    var mContext: Context = context

    fun interface FittedBottomSheetInterface {
        fun onClick(postion: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val lp = window?.attributes
        // A dimAmount of 0.25 darkens the content behind by a quarter; FLAG_DIM_BEHIND turns that
        // dimming on.
        lp?.dimAmount = 0.25f
        window?.attributes = lp
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setCanceledOnTouchOutside(false)
    }

    /**
     * mContext must be an AppCompatActivity, or the cast throws; the value comes from the default
     * display's metrics, in pixels.
     */
    private fun getScreenHeight(): Int {
        val displayMetrics = DisplayMetrics()
        (mContext as AppCompatActivity).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

    private fun getScreenWidth(): Int {
        val displayMetrics = DisplayMetrics()
        (mContext as AppCompatActivity).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    /**
     * Looks up the platform's status_bar_height dimension by name; getIdentifier returns 0 when
     * none exists, and then the result stays 0.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resources = mContext.getResources()
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Builds the whole content on every call before showing the dialog, so use this overload
     * rather than the plain show().
     */
    fun show(displayList: Array<String>, title: String?,fittedBottomSheetInterface : FittedBottomSheetInterface, listener: DeleteItemBottomSheetListener? = null) {

        val mInflater = LayoutInflater.from(getContext())

        val view = mInflater.inflate(R.layout.bottom_sheet_dialog, null)

        // If the layout has no cancel_item, no delete handling is set up; with a null listener,
        // tapping the row only dismisses.
        val deleteView : LinearLayout? = view?.findViewById(R.id.cancel_item)
        deleteView?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                listener?.onDeleteItem()
                dismiss()
            }

        })



        // With a null title the header keeps the layout's default visibility; it is made visible
        // only when a title is given.
        if(title != null) {
            val header: LinearLayout = view.findViewById(R.id.bottomSheetHeader)
            header.visibility = View.VISIBLE
            val headerText : TextView = view.findViewById(R.id.bottomSheetHeaderText)
            headerText.text = title
        }

        // The layout must contain recyclerView_item_list, otherwise the !! throws.
        var recyclerView :RecyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView_item_list)!!

        recyclerView.layoutManager = LinearLayoutManager(getContext())
        // Tells RecyclerView that adapter content changes do not change its own size.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = FittedBottomSheetAdapter(getContext(),displayList,object: FittedBottomSheetAdapter.ItemClickListener{
            override fun onItemClicked(postion: Int) {

                fittedBottomSheetInterface.onClick(postion)
                dismiss()
            }
        })

        setContentView(view)
        // get the bottom sheet behavior after setContentView
        setOnShowListener { dialog ->
            val bottomSheet = (dialog as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        super.show()
    }
}
