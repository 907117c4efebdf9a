/*
 * Takes a pre-order booking passed as JSON and reports it to the backend as accepted through
 * ProductViewModel.BookingOrderResponse. It also lists the booking's products with its total and
 * VAT. The backend result arrives on EventsListners.orderCompleted. On response_code 1, the NFC
 * animation gives way to a success animation and the bottom sheet expands. Whatever the code,
 * response runs 1.5 seconds later to show a toast and a dialog that leads back to HomeActivity.
 * refreshProductItems reads canteenOrder, so it must run after the extras are parsed.
 */
package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.model.BookingResponse
import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.DataOrderBooking
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_pre_order_payment.*

class PreOrderPaymentActivity : BaseActivity(), View.OnClickListener{
    lateinit var bottom_sheet: LinearLayout
    internal var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null
    lateinit var mBottomSheetDialog: BottomSheetDialog
    var canteenOrder: DataOrderBooking? = null
    // Holds only the items with a positive quantity, each product carrying that quantity in
    // cart_quantity; it is rebuilt on every refreshProductItems call.
    var products: ArrayList<DataCanteen> = ArrayList()
    var nfcAdapter: NfcAdapter? = null
    // The order total before VAT, set by refreshProductItems.
    var orderAmount: Double = 0.0
    var studentUniqueId:String = ""
    // Delay in milliseconds between the completion event and the result dialog, which leaves the
    // success animation time to play.
    val TIME_OUT = 1500
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_order_payment)
        btnCancel.setOnClickListener(this)
        nfcAnimationView.setAnimation("nfc_scan.json")
        nfcAnimationView.loop(true)
        nfcAnimationView.playAnimation()
        nfcAnimationView.visibility = View.VISIBLE
        relProgressViewStep2.visibility = View.GONE
        val bundle: Bundle? = intent.getExtras()
         if (bundle != null){
             // Gson rebuilds the booking from the JSON string that the list screen puts under
             // "canteenOrder".
             canteenOrder =  Gson().fromJson(bundle.getString("canteenOrder"), DataOrderBooking::class.java)
             relProgressViewStep2.visibility = View.VISIBLE
             // Sends acceptance (true) with the booking id and the stored user's canteen_id; the
             // outcome comes back later on orderCompleted.
             val bookingResponse = BookingResponse(true,
                 canteenOrder!!.orderBookingId!!,DataBaseRepository().getUser().canteen_id)
             val model = ProductViewModel()
             model.BookingOrderResponse(bookingResponse)
         }

        bottom_sheet = findViewById(R.id.bottom_sheet)
        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)

        //listen to state change of the bottom sheet
        sheetBehavior!!.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    (BottomSheetBehavior.STATE_DRAGGING) -> {
                        // While the user drags the sheet, the message text is filled with the
                        // student's name, or an empty string if none, and the state is set back to
                        // expanded, so the sheet stays open.
                        txtMessageBody.text = resources.getString(R.string.lbl_order_success_body).replace("{{StudentName}}", canteenOrder?.studentName ?: "", false)
                        sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        mBottomSheetDialog = BottomSheetDialog(this)

        EventsListners.orderCompleted.observe(this) { order ->
            if (order.response_code == 1) {
                // Only response_code 1 changes the screen; other codes skip straight to the
                // delayed response call.
                sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                progressBar.visibility = View.GONE
                nfcAnimationView.visibility = View.GONE
                animationView.setAnimation("payment_success.json")
                animationView.loop(false)
                animationView.playAnimation()
                animationView.visibility = View.VISIBLE
            }
            // The delayed response runs on the main thread for every code, not only for success.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    response(order)
                }
            }, TIME_OUT.toLong())
        }
        refreshProductItems()
    }
    private fun refreshProductItems() {
        products.clear()
        val orderItems = canteenOrder?.canteenOrderItems
        // A local total that shadows the field while summing; it is copied to this.orderAmount
        // after VAT is computed.
        var orderAmount = 0.0
        for (orderItem in orderItems!!) {
            val product = DataBaseRepository().getProduct(orderItem.productID)
            // Items with zero quantity are left out of the product list, and their price times
            // zero adds nothing to the total.
            if (orderItem.productQuantity > 0) {
                product.cart_quantity = orderItem.productQuantity
                products.add(product)
            }
            // Example: items at 10.0 ×2 and 5.0 ×0 give products of size 1 and orderAmount 20.0.
            orderAmount += orderItem.productPrice!!*orderItem.productQuantity
        }
        // VAT is 15% of the total, so a total of 20.0 gives 3.0, which is passed to setTotalVat.
        val vat = (15*orderAmount)/100
        setTotalVat(vat)
        this.orderAmount = orderAmount
        // The amount is formatted to two decimals, passed through convertToEnglish, and followed
        // by the currency label, e.g. "20.00" plus the label.
        txtTotalAmount.text =
            Constants.convertToEnglish(String.format("%.2f", this.orderAmount))+" "+resources.getString(R.string.lbl_sar)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            sa.com.calltechcanteen.R.id.btnCancel -> {
                onBackPressed()
            }
        }
    }

    // Always opens the confirmation dialog, then toasts by code: both -1 and -2 show the
    // limit-exceeded message, and any other code shows order completed.
    fun response(order: CanteenOrder) {
        val title = ""
        val msg =
            resources.getString(R.string.message_body_accept_confirm)
        showInProgressAlert(title, msg)
        when (order.response_code) {
            -1 ->  Toast.makeText(
                this,
                resources.getString(R.string.limit_exceed_message),
                Toast.LENGTH_LONG
            ).show()
            -2 ->  Toast.makeText(
                this,
                resources.getString(R.string.limit_exceed_message),
                Toast.LENGTH_LONG
            ).show()
            else ->  Toast.makeText(
                this,
                resources.getString(R.string.message_order_completed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // The dialog has only an OK button; it starts HomeActivity with CLEAR_TOP and SINGLE_TOP, then
    // finishes this screen.
    private fun showInProgressAlert(header: String, message: String) {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle(header)
            .setMessage(message)
        dialogBuilder.setPositiveButton(
            getString(R.string.alert_btn_ok)
        ) { dialog, id ->
            val intent = Intent(this, HomeActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
            finish()
        }
        val alert = dialogBuilder.create()
        alert.show()
    }
}
