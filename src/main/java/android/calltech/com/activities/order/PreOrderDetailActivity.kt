package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.adapter.OrderedProductAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.model.UpdateBooking
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_pre_order_detail.*

/**
 * One pre-order (booking), opened from today's list (showAction true) or from the history
 * (showAction false) with the booking as JSON under "canteenOrder".
 * Status codes: 0 pending, 1 in progress, 2 prepared, 3 delivered, -1 declined, -2 canceled.
 * Pending: Accept goes to PreOrderPaymentActivity (which charges the student), Decline sets -1.
 * In progress and prepared: one button moves the booking on to 2, then 3. Each status update is
 * answered on EventsListners.orderStatusUpdated, which closes the screen (a failed one only shows
 * the common error); the lists reload on resume.
 */
class PreOrderDetailActivity : BaseActivity(), View.OnClickListener {
    var cartProductAdapter: OrderedProductAdapter? = null
    var canteenOrder: DataOrderBooking? = null
    var canteenOrderJson: String? = null
    var showAction: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_order_detail)
        btnBack.setOnClickListener(this)
        btnAccept.setOnClickListener(this)
        btnDecline.setOnClickListener(this)
        btnNextStatus.setOnClickListener(this)
        linActions.visibility = View.GONE
        progressBar.visibility = View.GONE

        val bundle = intent.extras
        if (bundle != null) {
            canteenOrderJson = bundle.getString("canteenOrder")
            showAction = bundle.getBoolean("showAction", false)
            if (!canteenOrderJson.isNullOrEmpty()) {
                canteenOrder = Gson().fromJson(canteenOrderJson, DataOrderBooking::class.java)
            }
        }

        // The update's answer closes the screen, whatever the status it carries.
        EventsListners.orderStatusUpdated.observe(this) {
            progressBar.visibility = View.GONE
            finish()
        }

        val order = canteenOrder ?: return
        showOrder(order)
        showActions(order)
    }

    private fun showOrder(order: DataOrderBooking) {
        tvOrderId.text = order.orderNumber
        tvStudentName.text = order.studentName
        tvStudentLevels.text = if (isLangArabic()) order.studentLevelsAr else order.studentLevels
        tvOrderStatus.text = statusText(order.isAccepted)
        val created = order.created
        if (created != null) {
            tvOrderDate.text = if (isLangArabic()) Constants.convertToAr(created) else created
        }
        showProducts(order)
        // As in OrderDetailsActivity, orderAmount includes VAT: the subtotal is orderAmount minus
        // vatAmount.
        val total = order.orderAmount ?: 0.0
        val vat = order.vatAmount ?: 0.0
        txtOrderSubtotal.text = amountText(total - vat)
        txtOrderVat.text = amountText(vat)
        txtOrderTotal.text = amountText(total)
    }

    private fun statusText(status: Int?): String {
        return when (status) {
            0 -> resources.getString(R.string.lblStatusPending)
            1 -> resources.getString(R.string.lblStatusInProgress)
            2 -> resources.getString(R.string.lblStatusPrepared)
            3 -> resources.getString(R.string.lblStatusDelivered)
            -1 -> resources.getString(R.string.lblStatusDeclined)
            -2 -> resources.getString(R.string.lblStatusCanceled)
            else -> ""
        }
    }

    private fun amountText(amount: Double): String {
        return Constants.convertToEnglish(String.format("%.2f", amount)) + " " +
                resources.getString(R.string.lbl_sar)
    }

    private fun showProducts(order: DataOrderBooking) {
        val items = order.canteenOrderItems ?: return
        if (cartProductAdapter == null) {
            rvItemsPurchased.layoutManager =
                LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            cartProductAdapter = OrderedProductAdapter()
        }
        cartProductAdapter!!.cartProducts = items
        rvItemsPurchased.adapter = cartProductAdapter
        cartProductAdapter!!.notifyDataSetChanged()
    }

    /**
     * Shows the buttons that fit the booking's status; none from the history (showAction false)
     * or for a booking already delivered, declined or canceled.
     */
    private fun showActions(order: DataOrderBooking) {
        btnAccept.visibility = View.GONE
        btnDecline.visibility = View.GONE
        btnNextStatus.visibility = View.GONE
        linActions.visibility = View.GONE
        if (!showAction) {
            return
        }
        when (order.isAccepted) {
            0 -> {
                btnAccept.visibility = View.VISIBLE
                btnDecline.visibility = View.VISIBLE
                linActions.visibility = View.VISIBLE
            }
            1 -> {
                btnNextStatus.text = getString(R.string.preorder_btn_mark_prepared)
                btnNextStatus.visibility = View.VISIBLE
                linActions.visibility = View.VISIBLE
            }
            2 -> {
                btnNextStatus.text = getString(R.string.preorder_btn_mark_delivered)
                btnNextStatus.visibility = View.VISIBLE
                linActions.visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBack -> onBackPressed()
            R.id.btnAccept -> acceptOrder()
            R.id.btnDecline -> updateStatus(-1)
            R.id.btnNextStatus -> {
                when (canteenOrder?.isAccepted) {
                    1 -> updateStatus(2)
                    2 -> updateStatus(3)
                }
            }
        }
    }

    /**
     * Acceptance charges the student, so it goes through PreOrderPaymentActivity with the same
     * booking JSON; that screen sends BookingOrderResponse and shows its result. This screen
     * closes, so coming back shows the list with the new status.
     */
    private fun acceptOrder() {
        val json = canteenOrderJson ?: return
        val intent = Intent(this, PreOrderPaymentActivity::class.java)
        intent.putExtra("canteenOrder", json)
        startActivity(intent)
        finish()
    }

    private fun updateStatus(newStatus: Int) {
        val order = canteenOrder ?: return
        val orderBookingId = order.orderBookingId ?: return
        if (!isNetCheck(this)) {
            return
        }
        // Disabled until the answer closes the screen, so one tap sends one update.
        btnAccept.isEnabled = false
        btnDecline.isEnabled = false
        btnNextStatus.isEnabled = false
        progressBar.visibility = View.VISIBLE
        val canteenId = order.canteenId ?: DataBaseRepository().getUser().canteen_id
        ProductViewModel().updateBookingOrderStatus(UpdateBooking(newStatus, orderBookingId, canteenId))
    }
}
