/*
 * Supplies the pre-order tabs to a ViewPager: position 0 is the today list, position 1 the future
 * list, and any other position falls back to the today list.
 */
package android.calltech.com.adapter

import android.calltech.com.fragments.tabs.PreOrdersFutureFragment
import android.calltech.com.fragments.tabs.PreOrdersTodayFragment
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class PagerAdapter(fm: FragmentManager?, var tabcount: Int, var ctx: Context, var titles: Array<String>) :
  FragmentStatePagerAdapter(fm!!) {
  override fun getCount(): Int {
    return tabcount
  }

  override fun getPageTitle(position: Int): CharSequence? {
    // titles needs at least tabcount entries, or a position past its end throws.
    return titles[position] // Tab title.
  }

  override fun getItem(position: Int): Fragment {
    val fragment: Fragment = when (position) {
      0 -> PreOrdersTodayFragment()
      1 -> PreOrdersFutureFragment()
      else -> PreOrdersTodayFragment()
    }
    return fragment
  }
}
