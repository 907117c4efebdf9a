/*
 * Shows today's pre-orders as a vertical list, or a placeholder image when there are none.
 * onResume shows the progress bar and asks ProductViewModel to sync booking orders. The result
 * arrives through EventsListners.refreshBookingOrders, whose observer hides the progress bar and
 * then either fills the list or shows the placeholder. A single OrderBookingAdapter is kept in a
 * field and reused, with only its data replaced on each update.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.activities.order.PreOrderDetailActivity
import android.calltech.com.adapter.OrderBookingAdapter
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.model.OrderBookingResponse
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.calltech.com.viewModel.ProductViewModel

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

class PreOrdersTodayFragment : Fragment() {
    /**
     * Held by the fragment rather than its view, so it outlives a view recreation and is
     * reattached to the current RecyclerView on each update.
     */
    var canteenOrderAdapter: OrderBookingAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_today_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to this view, so a recreated view does not add a second one; the
        // current view is looked up on every update
        EventsListners.refreshBookingOrders.observe(
            viewLifecycleOwner
        ) { ordersResponse: OrderBookingResponse ->
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                View.GONE
            // A null list and an empty list both go to the placeholder branch.
            if (ordersResponse.canteenOrders != null && !ordersResponse.canteenOrders.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).layoutManager =
                    LinearLayoutManager(AppDelegate.instance, RecyclerView.VERTICAL, false)
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).hasFixedSize()
                // The adapter and its click callback are built on the first non-empty update only;
                // later updates reuse them.
                if (canteenOrderAdapter == null) {
                    canteenOrderAdapter =
                        OrderBookingAdapter(object : OrderBookingAdapter.OrderInterface {
                            override fun orderDetail(canteenOrder: DataOrderBooking) {
                                val orderDetailIntent = Intent(
                                    requireActivity(), PreOrderDetailActivity::class.java
                                )
                                // The order is passed as a JSON string under "canteenOrder", so
                                // the detail screen must read that key and parse it with a
                                // compatible model.
                                orderDetailIntent.putExtra("canteenOrder", Gson().toJson(canteenOrder))
                                orderDetailIntent.putExtra("showAction", true)
                                startActivity(orderDetailIntent)
                            }
                        }, true)
                }
                // The whole list is replaced, and notifyDataSetChanged below redraws every row
                // rather than animating individual changes.
                canteenOrderAdapter?.canteenOrders = ordersResponse.canteenOrders
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).adapter = canteenOrderAdapter
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).adapter!!.notifyDataSetChanged()
            } else {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility =
                    View.GONE
                // The placeholder drawable is loaded through Glide with a circle crop.
                Glide.with(requireActivity())
                    .load(R.drawable.no_orders)
                    .apply(RequestOptions.circleCropTransform())
                    .into(requireView().findViewById<ImageView>(R.id.imgNoOrders))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The spinner stays visible until the observer above receives a response and hides it.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Nothing is returned here; the fetched orders reach the screen only through the
        // refreshBookingOrders observer.
        ProductViewModel().syncGetBookingOrders()
    }
}
