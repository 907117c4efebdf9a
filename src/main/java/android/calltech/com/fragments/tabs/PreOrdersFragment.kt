/*
 * Hosts two pre-order pages, today and tomorrow, in a ViewPager tied to a TabLayout, plus buttons
 * that open canteen management and pre-order history. setTabLayout builds the tabs, the pager
 * adapter, the tab listener and the bold titles once per view creation. After that, onTabSelected
 * moves the pager when the user picks a tab. onResume calls
 * ProductViewModel().syncGetBookingOrders() each time the fragment returns to the front. The page
 * contents come from PagerAdapter.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.activities.order.PreOrderHistoryActivity
import android.calltech.com.adapter.OrderBookingAdapter
import android.calltech.com.adapter.PagerAdapter
import android.calltech.com.base.BaseFragment
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

class PreOrdersFragment : BaseFragment(), TabLayout.OnTabSelectedListener {


    var canteenOrderAdapter: OrderBookingAdapter? = null

    /**
     * Replaced by a new PagerAdapter each time setTabLayout runs, which is once per view creation.
     */
    var adapter: PagerAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pre_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Has to run in onViewCreated or later, because every lookup inside goes through
        // requireView().
        setTabLayout()

        requireView().findViewById<ImageView>(R.id.btnManageCanteen).setOnClickListener {
            startActivity(Intent(context, ManageCanteenActivity::class.java))
        }

        requireView().findViewById<ImageView>(R.id.btnOrderHistory).setOnClickListener {
            startActivity(Intent(context, PreOrderHistoryActivity::class.java))
        }

    }


    override fun onResume() {
        super.onResume()
        ProductViewModel().syncGetBookingOrders()
    }


    private fun setTabLayout() {
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(resources.getString(R.string.tab_pre_order_today)))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText(resources.getString(R.string.tab_pre_order_tomorrow)))
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL

        // From here the TabLayout is linked to the pager. The pager's adapter is set further down,
        // after the titles array is built.
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))

        // The titles are in the same order as the tabs added above, today first.
        val tabTitles = arrayOf(resources.getString(R.string.tab_pre_order_today), resources.getString(R.string.tab_pre_order_tomorrow))
        // tabCount is read after the two addTab calls above, so it is 2 here. The pages live in
        // this fragment's own manager, so they go and come back with its view.
        adapter = PagerAdapter(childFragmentManager, requireView().findViewById<TabLayout>(R.id.tabLayout).tabCount, requireActivity(), tabTitles)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // This fragment becomes a tab listener as well, so onTabSelected below also sets the pager
        // page.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(this)

        // Make the tab titles bold
        val root: ViewGroup = requireView().findViewById<TabLayout>(R.id.tabLayout).getChildAt(0) as ViewGroup
        val tabsCount = root.childCount
        for (i in 0 until tabsCount) {
            val vgTab = root.getChildAt(i) as ViewGroup
            val tabChildsCount = vgTab.childCount
            for (j in 0 until tabChildsCount) {
                val tabViewChild = vgTab.getChildAt(j)
                if (tabViewChild is TextView) {
                    tabViewChild.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                }
            }
        }
    }


    /**
     * Reselecting and unselecting do nothing; only a selection moves the pager.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    /**
     * A null tab is ignored. Otherwise the tab's position, counted from 0, becomes the pager's
     * current item.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = tab.position
        }
    }
}
