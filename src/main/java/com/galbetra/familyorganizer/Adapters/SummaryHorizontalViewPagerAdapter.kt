/*
 * Supplies a ViewPager with one page per date in list, each page an inflated wallet_empty_summary
 * layout added to the container. The page view itself is returned as the page key, removed again
 * in destroyItem and matched by identity in isViewFromObject.
 */
package com.galbetra.familyorganizer.Adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.galbetra.familyorganizer.Presenter.WalletPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

import java.util.Date

class SummaryHorizontalViewPagerAdapter(val context: Context, val presenter: WalletPresenter, val list: List<Date>
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = container.inflate(R.layout.wallet_empty_summary, false) as ViewGroup

        container.addView(view)
        return view
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }





    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

}
