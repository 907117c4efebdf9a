package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.adapter.OrderedProductAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteenOrder
import android.calltech.com.utilities.Constants
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.Serializable

class OrderDetailsActivity : BaseActivity(), View.OnClickListener {
    var cartProductAdapter: OrderedProductAdapter? = null
    var canteenOrder: DataCanteenOrder? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        findViewById<View>(R.id.btnBack).setOnClickListener(this)
        findViewById<View>(R.id.btnInvoice).setOnClickListener(this)
        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            // The order arrives as a JSON string under the "canteenOrder" extra. Without extras,
            // canteenOrder stays null and no field below is filled.
            canteenOrder = Gson().fromJson(bundle.getString("canteenOrder"), DataCanteenOrder::class.java)
        }
        val order = canteenOrder
        // Every view is filled only when an order was parsed. Otherwise the screen keeps its
        // layout defaults.
        if (bundle != null && order != null) {
            (findViewById<View>(R.id.tvOrderId) as TextView).text = order.orderNumber
            (findViewById<View>(R.id.tvStudentName) as TextView).text = canteenOrder!!.studentName
            if (Constants.isLangArabic()) {
                (findViewById<View>(R.id.tvStudentLevels) as TextView).text = canteenOrder!!.studentLevelsAr
            } else {
                (findViewById<View>(R.id.tvStudentLevels) as TextView).text = canteenOrder!!.studentLevels
            }

            // Status codes: 0 pending, 1 in progress, 2 prepared, 3 delivered, -1 declined, -2 canceled
            when (canteenOrder!!.isAccepted) {
                // A code outside these six leaves the status text as the layout set it.
                0 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusPending)
                }
                1 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusInProgress)
                }
                2 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusPrepared)
                }
                3 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusDelivered)
                }
                -1 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusDeclined)
                }
                -2 -> {
                    (findViewById<View>(R.id.tvOrderStatus) as TextView).text = resources.getString(R.string.lblStatusCanceled)
                }
            }
            (findViewById<View>(R.id.tvAmountPaid) as TextView).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount)) + " " + resources.getString(R.string.lbl_sar)
            // The date goes through convertToAr only in Arabic, while the amounts always go
            // through convertToEnglish.
            if (isLangArabic) {
                (findViewById<View>(R.id.tvOrderDate) as TextView).text = Constants.convertToAr(canteenOrder!!.created!!)
            } else {
                (findViewById<View>(R.id.tvOrderDate) as TextView).text = canteenOrder!!.created
            }

            // The totals below treat orderAmount as including VAT, so the subtotal is orderAmount
            // minus vatAmount. For example, 115.00 with 15.00 VAT shows a subtotal of 100.00.
            showProducts()
            (findViewById<View>(R.id.txtOrderVat) as TextView).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.vatAmount!!)) + " " + resources.getString(R.string.lbl_sar)
            (findViewById<View>(R.id.txtOrderSubtotal) as TextView).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount!! - canteenOrder!!.vatAmount!!)) + " " + resources.getString(R.string.lbl_sar) + " "
            (findViewById<View>(R.id.txtOrderTotal) as TextView).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount)) + " " + resources.getString(R.string.lbl_sar)
        }
    }

    /**
     * The layout manager and adapter are created only on the first call. Later calls only swap in
     * the item list and notify. This requires canteenOrder and its canteenOrderItems to be
     * non-null.
     */
    fun showProducts() {
        if (cartProductAdapter == null) {
            // The layout manager is built with the application instance from AppDelegate rather
            // than this activity.
            val linearLayoutManager = LinearLayoutManager(AppDelegate.getInstance() as Context, RecyclerView.VERTICAL, false)
            (findViewById<View>(R.id.rvItemsPurchased) as RecyclerView).layoutManager = linearLayoutManager
            cartProductAdapter = OrderedProductAdapter()
        }
        cartProductAdapter!!.cartProducts = canteenOrder!!.canteenOrderItems!!
        (findViewById<View>(R.id.rvItemsPurchased) as RecyclerView).adapter = cartProductAdapter
        if ((findViewById<View>(R.id.rvItemsPurchased) as RecyclerView).adapter != null) (findViewById<View>(R.id.rvItemsPurchased) as RecyclerView).adapter!!.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        when (v.id) {
            sa.com.calltechcanteen.R.id.btnBack -> this.onBackPressed()

            // Only the order id is passed on, under "orderId", not the parsed order.
            sa.com.calltechcanteen.R.id.btnInvoice -> {
                val intent = Intent(this@OrderDetailsActivity, CanteenInvoiceActivity::class.java)
                intent.putExtra("orderId", canteenOrder!!.canteenOrderId as Serializable?)
                startActivity(intent)
            }
        }
    }
}
