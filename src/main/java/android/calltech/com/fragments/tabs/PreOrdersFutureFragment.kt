/*
 * Lists future pre-order bookings from OrderBookingResponse values observed on
 * EventsListners.refreshFutureBookingOrders. A progress bar is shown in onResume and hidden by the
 * next delivered value. Each resume calls ProductViewModel().syncGetFutureBookingOrders(). A null
 * or empty list shows a no-orders picture; otherwise one OrderBookingAdapter, built on first use
 * and reused after, gets the list. Tapping a booking opens an information dialog through
 * showMessage, not a detail screen.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.adapter.OrderBookingAdapter
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.model.OrderBookingResponse
import android.calltech.com.viewModel.ProductViewModel
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class PreOrdersFutureFragment : Fragment(){

    /**
     * Null until the first non-empty response. It survives view recreation and is reattached to
     * the new RecyclerView.
     */
    var canteenOrderAdapter:OrderBookingAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_future_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        EventsListners.refreshFutureBookingOrders.observe(viewLifecycleOwner, Observer<OrderBookingResponse> {
            // Hidden on every value, empty or not, so any response ends the loading state that
            // onResume shows.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            if (it.canteenOrders == null || it.canteenOrders!!.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility = View.GONE
                // requireActivity() throws if the fragment is detached when the value arrives.
                Glide.with(requireActivity())
                    .load(R.drawable.no_orders)
                    .apply(RequestOptions.circleCropTransform()).into(requireView().findViewById<ImageView>(R.id.imgNoOrders))
            } else {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).layoutManager = LinearLayoutManager(AppDelegate.getInstance(), RecyclerView.VERTICAL, false)
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).hasFixedSize()

                if (canteenOrderAdapter == null) {
                    canteenOrderAdapter = OrderBookingAdapter(object : OrderBookingAdapter.OrderInterface {
                        // The tapped booking is not used: every tap shows the same fixed header
                        // and message from resources.
                        override fun orderDetail(canteenOrder: DataOrderBooking) {

                            showMessage(resources.getString(R.string.headerPreOrder),resources.getString(R.string.message_future_order))

                        }
                    },false)
                }
                // Swaps in the latest list; the adapter is then reattached and redrawn in full.
                canteenOrderAdapter?.canteenOrders = it.canteenOrders

                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).adapter = canteenOrderAdapter
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).adapter!!.notifyDataSetChanged()
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Shown before the sync is requested; only the observer above hides it again.
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        ProductViewModel().syncGetFutureBookingOrders()
    }

    /**
     * Builds a one-button dialog. The empty OK handler leaves closing to the default dismissal of
     * an AlertDialog button. requireActivity() throws if the fragment is detached.
     */
    fun showMessage(header: String, message: String) {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(header)
        builder.setMessage(message)
        val btnOk = this.getString(R.string.label_ok)
        builder.setPositiveButton(btnOk) { dialog, which ->

        }
        val alertDialog = builder.create()
        alertDialog.show()
    }
}
