/*
 * Takes payment for one student's canteen cart by NFC card tap. onCreate loads the customer and
 * totals the cart, and onResume and onPause switch NFC foreground dispatch on and off, so tags
 * reach onNewIntent only while the screen is in front. A scanned tag id, as a hex string, must
 * equal the customer's card_id before InsertUpdateOrder builds the order and hands it to a
 * ProductViewModel. The reply comes through EventsListners.orderCompleted, which marks the order
 * answered, shows the success animation for code 1, and after TIME_OUT milliseconds calls
 * response, which returns to HomeActivity.
 */
package android.calltech.com.activities.order

import android.app.PendingIntent
import android.calltech.com.R
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.helper.NFCDataHelper
import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.DataCanteen
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class PaymentActivity : BaseActivity(), View.OnClickListener {

    lateinit var mBottomSheetDialog: BottomSheetDialog
    lateinit var bottom_sheet: LinearLayout
    var nfcAdapter: NfcAdapter? = null

    var products = ArrayList<DataCanteen>()

    var studentUniqueId: String = ""
    var cartId: Int = 0
    var orderAmount = 0.0
    /**
     * Delay in milliseconds, here 1500, that the order observer waits before calling response.
     */
    val TIME_OUT: Int = 1500
    /** The model that sent this screen's order, and whether the order has been answered. */
    var orderViewModel: ProductViewModel? = null
    var orderAnswered = false
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)


        findViewById<ImageView>(R.id.btnCancel).setOnClickListener(this)
        findViewById<LottieAnimationView>(R.id.nfcAnimationView).setAnimation("nfc_scan.json")
        findViewById<LottieAnimationView>(R.id.nfcAnimationView).loop(true)
        findViewById<LottieAnimationView>(R.id.nfcAnimationView).playAnimation()
        findViewById<LottieAnimationView>(R.id.nfcAnimationView).visibility = View.VISIBLE

        findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE

        val extras = intent.extras
        if (extras != null) {

            // getInt gives 0 when cart_id is missing, but student_unique_id must be present or the
            // !! throws.
            cartId = extras.getInt("cart_id")
            studentUniqueId = extras.getString("student_unique_id")!!

            // The customer is loaded before any scan, so cardScannedForPayment has a card_id to
            // compare against.
            loadCustomer()

        }

        bottom_sheet = findViewById(R.id.bottom_sheet);

        sheetBehavior = BottomSheetBehavior.from(bottom_sheet)

        sheetBehavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    // Dragging the sheet fills in the success message and opens it fully
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        // customer!! throws if no customer was loaded, so dragging the sheet
                        // relies on loadCustomer having found one.
                        findViewById<TextView>(R.id.txtMessageBody).text =
                            resources.getString(R.string.lbl_order_success_body)
                                .replace("{{StudentName}}", customer!!.student_name)
                        sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        mBottomSheetDialog = BottomSheetDialog(this);
        // Any reply, success or not, sets orderAnswered so later taps are ignored. Only
        // response_code 1 switches to the success animation, and every reply reaches response
        // after TIME_OUT.
        EventsListners.orderCompleted.observe(this) {
            orderAnswered = true
            if (it.response_code == 1) {

                sheetBehavior!!.state = BottomSheetBehavior.STATE_EXPANDED
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.nfcAnimationView).visibility =
                    View.GONE
                findViewById<LottieAnimationView>(R.id.animationView).setAnimation("payment_success.json")
                findViewById<LottieAnimationView>(R.id.animationView).loop(false)
                findViewById<LottieAnimationView>(R.id.animationView).playAnimation()
                findViewById<LottieAnimationView>(R.id.animationView).visibility = View.VISIBLE
            }
            // Handler() with no looper argument posts to the current thread's looper.
            Handler().postDelayed({ response(it) }, TIME_OUT.toLong())
        }

        // Runs after loadCustomer. It sets totalVat and orderAmount, which InsertUpdateOrder later
        // copies into the order.
        refreshProductItems()

    }


    override fun onResume() {
        super.onResume()
        // Dispatch is turned on again on every resume because onPause turns it off. Android allows
        // foreground dispatch only while the activity is resumed.
        initNFC()
    }

    override fun onPause() {
        super.onPause()
        // This must run before the activity leaves the foreground. The null check covers devices
        // where no adapter was found.
        if (nfcAdapter != null) nfcAdapter!!.disableForegroundDispatch(this)
    }


    fun initNFC() {
        // SINGLE_TOP sends the tag intent to this running instance through onNewIntent instead of
        // starting a new activity.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent: PendingIntent
        // On Android 12 and later a mutability flag is required. It is mutable so the system can
        // add the tag extras to the intent.
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getActivity(this, 0, intent, 0)
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED)
        intentFilter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        intentFilter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // With no adapter, or with NFC switched off, no dispatch is set up and taps never reach
        // cardScanned.
        if (nfcAdapter != null && nfcAdapter!!.isEnabled) {
            nfcAdapter!!.enableForegroundDispatch(
                this, pendingIntent, arrayOf(intentFilter), arrayOf(
                    arrayOf<String>(
                        NfcA::class.java.name,
                        NfcB::class.java.name,
                        NfcF::class.java.name,
                        NfcV::class.java.name,
                        IsoDep::class.java.name,
                        MifareClassic::class.java.name,
                        MifareUltralight::class.java.name,
                        Ndef::class.java.name
                    )
                )
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        cardScanned(intent)
    }

    fun cardScanned(intent: Intent?) {

        if (intent == null) return

        // Only the three NFC discovery actions are handled, and any other intent delivered here is
        // ignored.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        ) {
            val tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
            // When byteArrayToHexString returns null, the tap is reported as an unlinked card and
            // no payment is tried.
            val rfid = NFCDataHelper.byteArrayToHexString(tagId)
            if (rfid != null) {
                cardScannedForPayment(rfid)
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.message_card_not_linked),
                    Toast.LENGTH_LONG
                ).show()
            }

        }
    }

    fun cardScannedForPayment(paymentCardId: String) {
        // While the order is on its way, or once it is answered, another tap sends nothing; a
        // failed send lets the card be scanned again.
        if (orderAnswered || orderViewModel?.disposable?.isDisposed == false) return
        // Each tap that passes the guard first resets the screen to the scanning step, so a
        // mismatched card leaves step 1 showing.
        findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE

        // With no customer loaded the tap does nothing beyond that reset. The card id must equal
        // card_id exactly as a string.
        if (customer != null)
            if (customer?.card_id != paymentCardId) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.message_card_not_matched)
                        .replace("{{StudentName}}", customer!!.student_name),
                    Toast.LENGTH_LONG
                ).show()
                return
            } else {
                // The screen switches to step 2 before sending, so progress shows while the order
                // is on its way.
                findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.VISIBLE
                InsertUpdateOrder()
            }
    }


    /**
     * Set in onCreate from bottom_sheet, and the !! uses elsewhere rely on that.
     */
    internal var sheetBehavior: BottomSheetBehavior<LinearLayout>? = null

    /**
     * The cart is read again from the repository rather than taken from products, so the order
     * carries the cart items as stored, zero quantities included.
     */
    fun InsertUpdateOrder() {
        val dataBaseRepository = DataBaseRepository()
        val user = dataBaseRepository.getUser()
        val cartItems = dataBaseRepository.getCart(studentUniqueId, cartId)

        val order = CanteenOrder()
        order.student_unique_id = studentUniqueId
        order.is_paid = true
        order.order_completed = true
        order.canteen_id = user.canteen_id
        // VAT is fixed at 15 percent here and in refreshProductItems. totalVat and orderAmount
        // come from refreshProductItems, so it must have run first, and order_amount excludes VAT.
        order.vat_percentage = 15
        order.vat_amount = totalVat
        order.order_amount = orderAmount
        order.canteenOrderItems = cartItems

        val productViewModel = ProductViewModel();
        // Keeping the view model lets cardScannedForPayment check whether this send is still
        // running.
        orderViewModel = productViewModel
        productViewModel.InsertUpdateOrder(order)
    }

    /**
     * Rebuilds products with only the items of positive quantity, while the total sums price times
     * quantity over every cart item.
     */
    private fun refreshProductItems() {

        val dataBaseRepository = DataBaseRepository()

        var totalAmount = 0.0
        var vatPercenrtage = 0.0;
        var vatAmount = 0.0;
        var productPrice = 0.0
        val cartItems = dataBaseRepository.getCart(studentUniqueId, cartId)
        products.clear()
        for (cartItem in cartItems) {
            val product = dataBaseRepository.getProduct(cartItem.product_id)

            if (cartItem.product_quantity > 0) {
                product.cart_quantity = cartItem.product_quantity
                products.add(product)

            }

            productPrice = product.product_price * cartItem.product_quantity
            totalAmount += productPrice
        }

        vatPercenrtage = 15.0
        // For example, items at 10.00 x 2 and 5.00 x 1 give totalAmount 25.0 and vatAmount 15 x 25
        // / 100 = 3.75.
        vatAmount = vatPercenrtage * totalAmount / 100

        totalVat = vatAmount
        orderAmount = totalAmount

        // The displayed total is the amount before VAT. It is formatted to two decimals and passed
        // through Constants.convertToEnglish, and then the currency label is appended.
        findViewById<TextView>(R.id.txtTotalAmount).text =
            Constants.convertToEnglish(String.format("%.2f", orderAmount)) + " " +
                    resources.getString(R.string.lbl_sar)


    }

    private fun loadCustomer() {
        customer = DataBaseRepository().GetCustomer(studentUniqueId)

    }

    override fun onClick(view: View?) {
        if (view!!.id == sa.com.calltechcanteen.R.id.btnCancel) {
            onBackPressed()
        }
    }

    fun response(order: CanteenOrder) {
        // clearCustomer runs before navigation. If HomeActivity is already in the task, CLEAR_TOP
        // closes the activities above it, this one included.
        clearCustomer()
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // Codes -1 and -2 both show the limit message. Any other code, not only 1, shows the
        // completed message.
        when (order.response_code) {
            -1 -> Toast.makeText(
                this,
                resources.getString(R.string.limit_exceed_message),
                Toast.LENGTH_LONG
            ).show()
            -2 -> Toast.makeText(
                this,
                resources.getString(R.string.limit_exceed_message),
                Toast.LENGTH_LONG
            ).show()
            else -> {
                Toast.makeText(
                    this,
                    resources.getString(R.string.message_order_completed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }


    }

}
