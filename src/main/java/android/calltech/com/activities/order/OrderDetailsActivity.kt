/*
 * Shows one canteen order passed in as a JSON string extra and opens its invoice screen on
 * request. onCreate decodes the order, fills the header, status and date fields, then calls
 * showProducts to bind the item list to a lazily created adapter, and finally writes the VAT,
 * subtotal and total. The amount and date fields depend on the interface language. Both click
 * handlers read the shared canteenOrder field, so they rely on onCreate having decoded it.
 */
package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.adapter.OrderedProductAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteenOrder
import android.calltech.com.utilities.Constants
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson

class OrderDetailsActivity : BaseActivity(), View.OnClickListener {
    var cartProductAdapter: OrderedProductAdapter? = null
    /**
     * Stays null when the activity starts without extras; the invoice button then throws on its !!
     * access.
     */
    var canteenOrder: DataCanteenOrder? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        findViewById<View>(R.id.btnBack).setOnClickListener(this)
        findViewById<View>(R.id.btnInvoice).setOnClickListener(this)
        val bundle = intent.extras
        if (bundle != null) {
            // Gson returns null when the "canteenOrder" key is missing, so a bundle without that
            // key leaves every field at its layout default.
            canteenOrder = Gson().fromJson(bundle.getString("canteenOrder"), DataCanteenOrder::class.java)
        }
        // The local copy allows the null check; later lines reread the same object through
        // canteenOrder!!.
        val order = canteenOrder
        if (bundle != null && order != null) {
            findViewById<TextView>(R.id.tvOrderId).text = order.orderNumber
            findViewById<TextView>(R.id.tvStudentName).text = canteenOrder!!.studentName
            if (Constants.isLangArabic()) {
                findViewById<TextView>(R.id.tvStudentLevels).text = canteenOrder!!.studentLevelsAr
            } else {
                findViewById<TextView>(R.id.tvStudentLevels).text = canteenOrder!!.studentLevels
            }

            // Status codes: 0 pending, 1 in progress, 2 prepared, 3 delivered, -1 declined, -2 canceled
            when (canteenOrder!!.isAccepted) {
                // The when has no else branch, so any other code leaves tvOrderStatus with its
                // layout text.
                0 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusPending)
                }
                1 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusInProgress)
                }
                2 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusPrepared)
                }
                3 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusDelivered)
                }
                -1 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusDeclined)
                }
                -2 -> {
                    findViewById<TextView>(R.id.tvOrderStatus).text = resources.getString(R.string.lblStatusCanceled)
                }
            }
            // Amounts are formatted to two decimals before the currency label is appended, so 12.5
            // becomes "12.50" followed by the label.
            findViewById<TextView>(R.id.tvAmountPaid).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount)) + " " + resources.getString(R.string.lbl_sar)
            if (isLangArabic) {
                findViewById<TextView>(R.id.tvOrderDate).text = Constants.convertToAr(canteenOrder!!.created!!)
            } else {
                findViewById<TextView>(R.id.tvOrderDate).text = canteenOrder!!.created
            }

            // Runs only after canteenOrder is set, and needs a non-null canteenOrderItems.
            showProducts()
            findViewById<TextView>(R.id.txtOrderVat).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.vatAmount!!)) + " " + resources.getString(R.string.lbl_sar)
            // The subtotal is derived as the total minus VAT, so 115.00 and 15.00 give 100.00;
            // both values must be non-null.
            findViewById<TextView>(R.id.txtOrderSubtotal).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount!! - canteenOrder!!.vatAmount!!)) + " " + resources.getString(R.string.lbl_sar) + " "
            findViewById<TextView>(R.id.txtOrderTotal).text = Constants.convertToEnglish(String.format("%.2f", canteenOrder!!.orderAmount)) + " " + resources.getString(R.string.lbl_sar)
        }
    }

    /**
     * Only the first call sets the layout manager and creates the adapter; later calls swap the
     * item list into the same adapter.
     */
    fun showProducts() {
        if (cartProductAdapter == null) {
            val linearLayoutManager = LinearLayoutManager(AppDelegate.getInstance(), RecyclerView.VERTICAL, false)
            findViewById<RecyclerView>(R.id.rvItemsPurchased).layoutManager = linearLayoutManager
            cartProductAdapter = OrderedProductAdapter()
        }
        cartProductAdapter!!.cartProducts = canteenOrder!!.canteenOrderItems!!
        findViewById<RecyclerView>(R.id.rvItemsPurchased).adapter = cartProductAdapter
        // Notifying after each assignment redraws a reused adapter when its list is replaced.
        if (findViewById<RecyclerView>(R.id.rvItemsPurchased).adapter != null) findViewById<RecyclerView>(R.id.rvItemsPurchased).adapter!!.notifyDataSetChanged()
    }

    override fun onClick(v: View) {
        when (v.id) {
            sa.com.calltechcanteen.R.id.btnBack -> this.onBackPressed()

            sa.com.calltechcanteen.R.id.btnInvoice -> {
                val intent = Intent(this@OrderDetailsActivity, CanteenInvoiceActivity::class.java)
                // The invoice screen receives only the order id under "orderId", not the whole
                // order.
                intent.putExtra("orderId", canteenOrder!!.canteenOrderId)
                startActivity(intent)
            }
        }
    }
}
