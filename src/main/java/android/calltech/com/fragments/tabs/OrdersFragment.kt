/*
 * Shows the canteen order list, or an empty-state picture when there are no orders, and opens a
 * detail screen when an order is tapped. The screen is drawn from CanteenOrderResponse values
 * observed on EventsListners.refreshCanteenOrders for as long as the view lives. onResume calls
 * ProductViewModel().syncOrdersFromServer() each time the fragment returns to the front. One
 * CanteenOrderAdapter is kept across values and only its list is swapped, so the click callback is
 * built once.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.activities.order.OrderDetailsActivity
import android.calltech.com.adapter.CanteenOrderAdapter
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.CanteenOrderResponse
import android.calltech.com.model.DataCanteenOrder
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

class OrdersFragment : Fragment() {

    /**
     * Null until the first non-empty response, then reused. It is not cleared when the view is
     * destroyed, so a recreated view gets the same instance reattached.
     */
    var canteenOrderAdapter: CanteenOrderAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.btnManageCanteen).setOnClickListener {

            startActivity(Intent(context, ManageCanteenActivity::class.java))
        }


        // Bound to viewLifecycleOwner rather than the fragment, so the observer goes away with the
        // view and a new one is registered each time onViewCreated runs.
        EventsListners.refreshCanteenOrders.observe(viewLifecycleOwner, Observer<CanteenOrderResponse> {
            // A null list and an empty list are treated alike: both show the no-orders panel and
            // hide the RecyclerView.
            if (it.canteenOrders == null || it.canteenOrders!!.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility = View.GONE
                // context!! needs the fragment to be attached when the value arrives; otherwise it
                // throws.
                Glide.with(context!!)
                    .load(R.drawable.no_orders)
                    .apply(RequestOptions.circleCropTransform()).into(requireView().findViewById<ImageView>(R.id.imgNoOrders))
            } else {
                requireView().findViewById<LinearLayout>(R.id.linNoOrders).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).visibility = View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).layoutManager = LinearLayoutManager(AppDelegate.getInstance(), RecyclerView.VERTICAL, false)
                requireView().findViewById<RecyclerView>(R.id.rvCanteenOrders).hasFixedSize()

                if (canteenOrderAdapter == null) {
                    canteenOrderAdapter = CanteenOrderAdapter(object : CanteenOrderAdapter.OrderInterface {
                        override fun orderDetail(canteenOrder: DataCanteenOrder) {
                            val intent = Intent(requireContext(), OrderDetailsActivity::class.java)
                            // The order travels as a Gson JSON string under the key canteenOrder,
                            // so the receiving screen gets it back only by reading that key and
                            // parsing the JSON.
                            intent.putExtra("canteenOrder", Gson().toJson(canteenOrder))
                            startActivity(intent)
                        }
                    })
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
        // Runs on every resume, not only the first, so coming back from either started activity
        // calls the sync again.
        ProductViewModel().syncOrdersFromServer()
    }
}
