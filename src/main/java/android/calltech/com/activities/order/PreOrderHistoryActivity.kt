/*
 * Shows the user's past pre-order bookings. Each onResume shows the spinner and asks a fresh
 * ProductViewModel for the bookings. The result comes back through
 * EventsListners.refreshPastBookingOrders, observed in onCreate. A non-empty list fills the
 * recycler view, and an empty or missing one shows the no-orders image. Tapping a row opens
 * PreOrderDetailActivity with that booking as JSON.
 */
package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.adapter.OrderHistoryBookingAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_pre_order_history.*

class PreOrderHistoryActivity : BaseActivity() {
    // Built on the first non-empty response and kept after that, so later refreshes only swap its
    // list.
    var canteenOrderAdapter: OrderHistoryBookingAdapter?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_order_history)
        btnBack.setOnClickListener { onBackPressed() }
        // The observer is bound to this activity's lifecycle; each emission, triggered by the
        // fetch in onResume, hides the spinner and picks the list or the empty state.
        EventsListners.refreshPastBookingOrders.observe(this) {
                response ->
            progressBar.visibility = View.GONE
            // A null list and an empty list both take the empty-state branch.
            if(!response.canteenOrders.isNullOrEmpty()){
                linNoOrders.visibility = View.GONE
                rvCanteenOrders.visibility = View.VISIBLE
                rvCanteenOrders.layoutManager = LinearLayoutManager(AppDelegate.getInstance(), LinearLayoutManager.VERTICAL, false)
                rvCanteenOrders.hasFixedSize()
                if (canteenOrderAdapter == null) {
                    canteenOrderAdapter = OrderHistoryBookingAdapter(object : OrderHistoryBookingAdapter.OrderInterface {
                        override fun orderDetail(canteenOrder: DataOrderBooking){
                            val intent = Intent(this@PreOrderHistoryActivity, PreOrderDetailActivity::class.java)
                            // The booking travels as a Gson JSON string under "canteenOrder", and
                            // showAction false is passed with it.
                            intent.putExtra("canteenOrder", Gson().toJson(canteenOrder))
                            intent.putExtra("showAction",false)
                            startActivity(intent)
                        }},true)
                }
                // The whole list is replaced, so notifyDataSetChanged below redraws every row
                // rather than diffing.
                canteenOrderAdapter?.canteenOrders = response.canteenOrders
                rvCanteenOrders.adapter = canteenOrderAdapter
                rvCanteenOrders.adapter!!.notifyDataSetChanged()
            }else{
                linNoOrders.visibility = View.VISIBLE
                rvCanteenOrders.visibility = View.GONE
                // The placeholder drawable is circle-cropped by Glide before it goes into
                // imgNoOrders.
                Glide.with(this)
                    .load(R.drawable.no_orders)
                    .apply(RequestOptions.circleCropTransform())
                    .into(findViewById<ImageView>(R.id.imgNoOrders))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The spinner stays visible until the observer gets the next emission, and the fetch
        // repeats on every resume, so coming back from the detail screen reloads the list.
        progressBar.visibility = View.VISIBLE
        val model = ProductViewModel()
        model.GetPastBookingOrders()
    }
}
