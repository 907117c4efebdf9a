/*
 * Hosts a five-tab bottom navigation bar and swaps the matching tab fragment into
 * R.id.container_fragmnent. It always starts on the scan tab. The menu is built in code, and each
 * selection is mapped to an index from 0 to 4. changeFragment then creates a new fragment only
 * when the container does not already show that tab's type, unless it is forced. The transaction
 * goes through the fragment manager this fragment is attached to, so the replaced container
 * belongs to that manager's host rather than to this fragment's children.
 */
package android.calltech.com.fragments

import android.calltech.com.R
import android.calltech.com.base.BaseFragment
import android.calltech.com.fragments.tabs.OrdersFragment
import android.calltech.com.fragments.tabs.PreOrdersFragment
import android.calltech.com.fragments.tabs.ProductFragment
import android.calltech.com.fragments.tabs.ScanCustomerFragment
import android.calltech.com.fragments.tabs.SettingsFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView

class MainFragment : BaseFragment() {
    lateinit var bottom_navigation: BottomNavigationView
    lateinit var menu: Menu
    /**
     * Set in onCreate. The instance getter below throws if it is read before that.
     */
    var mainFragment: MainFragment? = null
    var newFragment: Fragment? = null

    // Store instance variables
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainFragment = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_main, container, false)
        bottom_navigation = view.findViewById(R.id.bottom_navigation)
        menu = bottom_navigation.menu
        setMenu()

        // The item is selected before the listener is attached, so this does not trigger a
        // fragment change. The explicit call below loads the first screen instead.
        bottom_navigation.selectedItemId = R.id.tab_scan
        bottom_navigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.tab_products -> changeFragment(0)
                R.id.tab_orders -> changeFragment(1)
                R.id.tab_scan -> changeFragment(2)
                R.id.tab_wallet -> changeFragment(3)
                R.id.tab_settings -> changeFragment(4)
            }
            // Returning true keeps the tapped item shown as selected.
            true
        }

        // redirect=true forces a fresh ScanCustomerFragment even if one is already in the
        // container, for example after the view is recreated.
        changeFragment(2, true)//For Home
        return view
    }

    fun setMenu() {
        // Clearing first keeps repeated calls from adding duplicate items. With equal order
        // values, the items appear in the order they are added.
        menu.clear()
        menu.add(0, R.id.tab_products, 0, "").setIcon(R.drawable.tab_products_selector)
        menu.add(0, R.id.tab_orders, 0, "").setIcon(R.drawable.tab_pre_orders_selector)
        menu.add(0, R.id.tab_scan, 0, "").setIcon(R.drawable.tab_home_selector)
        menu.add(0, R.id.tab_wallet, 0, "").setIcon(R.drawable.tab_orders_selector)
        menu.add(0, R.id.tab_settings, 0, "").setIcon(R.drawable.tab_setting_selector)
    }

    val instance: MainFragment
        get() = mainFragment!!

    private fun changeFragment(itemId: Int, redirect: Boolean = false) {
        val currentTopFragment = requireFragmentManager().findFragmentById(R.id.container_fragmnent)
        when (itemId) {
            0 -> {
                // Reselecting the tab whose type is already showing leaves newFragment unchanged.
                if (currentTopFragment !is ProductFragment || redirect) {
                    newFragment = ProductFragment()
                }
            }

            1 -> {
                if (currentTopFragment !is PreOrdersFragment || redirect) {
                    newFragment = PreOrdersFragment()
                }
            }

            2 -> {
                if (currentTopFragment !is ScanCustomerFragment || redirect) {
                    newFragment = ScanCustomerFragment()
                }
            }

            3 -> {
                if (currentTopFragment !is OrdersFragment || redirect) {
                    newFragment = OrdersFragment()
                }
            }

            4 -> {
                if (currentTopFragment !is SettingsFragment || redirect) {
                    newFragment = SettingsFragment()
                }
            }
            else -> if (currentTopFragment !is ScanCustomerFragment) newFragment = ScanCustomerFragment()
        }
        // newFragment keeps its last value when no branch assigns it. For example, tapping
        // Products while a ProductFragment is shown leaves the added ProductFragment in
        // newFragment, isAdded is true, and the method returns without a transaction.
        if (newFragment != null) {
            if (newFragment!!.isAdded) return
            val transaction = requireFragmentManager().beginTransaction()
            // The slide animations apply to both the forward change and a back-stack pop.
            transaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_in_down, R.anim.slide_in_up, R.anim.slide_in_down)
            transaction.replace(R.id.container_fragmnent, newFragment!!).commit()
        }
    }
}
