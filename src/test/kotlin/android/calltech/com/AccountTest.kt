/*
 * Drives the seller's screens under Robolectric against the test server and checks what they show
 * against that server's data. A test signs in, builds HomeActivity through home(), clicks a tab or
 * button, and follows the intent that was started with next(), which builds the target activity
 * from it. Main-looper work only runs when the looper is advanced, so checks are wrapped in
 * waitUntil or preceded by idle(). Some tests change the server's data through ApiService while a
 * screen is open, restart the server from an edited seed, or swap Retrofit's callback executor for
 * the length of one test.
 */
package android.calltech.com

import android.app.Activity
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.order.CanteenInvoiceActivity
import android.calltech.com.activities.order.OrderDetailsActivity
import android.calltech.com.activities.wallet.WalletActivity
import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.DataLogin
import android.calltech.com.model.DataStudentCart
import android.calltech.com.model.MobileModel
import android.calltech.com.model.OTPModel
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.barteksc.pdfviewer.PDFView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Orders, an order's details and invoice, the wallet and the canteen switch, signed in as the seller. */
class AccountTest : ServerTestBase() {

    /**
     * Advances the paused main looper by 50 ms and runs everything that falls due, including
     * delayed posts inside that window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** HomeActivity after the device check stored the seller's canteen. */
    private fun home(): ActivityController<HomeActivity> {
        // setup() takes the activity through create, start, post-create and resume, and makes it
        // visible.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // canteen_id stays 0 until the device check stores the user, so a test never starts from a
        // user without a canteen.
        waitUntil { DataBaseRepository().getUser().canteen_id != 0 }
        return home
    }

    private fun tab(home: Activity, id: Int) {
        home.findViewById<View>(id).performClick()
        idle()
    }

    /** The activity the given one started, built as the system would. */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): ActivityController<T> {
        // The intent is taken off the shadow's queue, so each start can be read only once; if
        // nothing was started, the next line throws.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        // Passing the intent keeps its extras, as the system would when it starts the activity.
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Only the children that are attached are returned: the rows on screen, not every adapter
     * item.
     */
    private fun rows(rv: RecyclerView): List<View> {
        idle()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Formatted in the default locale, as the screens format amounts: 12.5 gives "12.50" followed
     * by a space and lbl_sar.
     */
    private fun sar(v: Double) = String.format("%.2f", v) + " " + app.getString(R.string.lbl_sar)

    @Test
    fun ordersTabListsOrdersAndOpensDetails() {
        signIn()
        val home = home().get()
        tab(home, R.id.tab_wallet)
        val rv = home.findViewById<RecyclerView>(R.id.rvCanteenOrders)
        waitUntil { rv.visibility == View.VISIBLE && rv.adapter != null }
        val expected = server.orders(1)
        assertEquals(expected.size, rv.adapter!!.itemCount)
        val checked = mutableSetOf<String>()
        // rows() only sees attached rows, so the first and the last positions are scrolled to in
        // turn so that both ends of the list are checked.
        for (position in listOf(0, expected.size - 1)) {
            rv.scrollToPosition(position)
            for (row in rows(rv)) {
                // single() fails unless each shown order number matches exactly one expected
                // order.
                val order = expected.single { it["orderNumber"].asString == row.text(R.id.tvOrderId) }
                assertEquals(order["studentName"].asString, row.text(R.id.tvStudentName))
                assertEquals(order["studentLevels"].asString, row.text(R.id.tvStudentLevels))
                // This amount is Double.toString, not two decimals: 9.2 is shown as "9.2",
                // followed by a space and lbl_sar.
                assertEquals("${order["orderAmount"].asDouble} ${app.getString(R.string.lbl_sar)}", row.text(R.id.tvAmountPaid))
                assertEquals(order["created"].asString, row.text(R.id.tvOrderDate))
                val type = if (order["preOrder"].asBoolean) R.string.lblPreOrders else R.string.lblDirectOrders
                assertEquals(app.getString(type), row.text(R.id.tvOrderType))
                checked += row.text(R.id.tvOrderType)
            }
        }
        // Two distinct type labels among the checked rows shows that both pre-orders and direct
        // orders were listed.
        assertEquals(2, checked.size)
        val first = expected[0]
        rv.scrollToPosition(0)
        rows(rv)[0].findViewById<View>(R.id.linOrderItem).performClick()
        val details = next(home, OrderDetailsActivity::class.java).get()
        val amount = first["orderAmount"].asDouble
        val vat = first["vatAmount"].asDouble
        // getValue throws for an isAccepted value outside 0–3, which fails the test.
        val status = mapOf(0 to R.string.lblStatusPending, 1 to R.string.lblStatusInProgress, 2 to R.string.lblStatusPrepared, 3 to R.string.lblStatusDelivered)
        assertEquals(app.getString(status.getValue(first["isAccepted"].asInt)), details.window.decorView.text(R.id.tvOrderStatus))
        assertEquals(first["canteenOrderItems"].asJsonArray.size(),
            details.findViewById<RecyclerView>(R.id.rvItemsPurchased).adapter!!.itemCount)
        // Subtotal is amount minus VAT, shown with a trailing space: with amount 9.2 and VAT 1.2
        // it reads "8.00", lbl_sar, then a space.
        assertEquals(sar(amount - vat) + " ", details.window.decorView.text(R.id.txtOrderSubtotal))
        assertEquals(sar(vat), details.window.decorView.text(R.id.txtOrderVat))
        assertEquals(sar(amount), details.window.decorView.text(R.id.txtOrderTotal))
    }

    @Test
    fun ordersTabShowsEmptyStateWithoutOrders() {
        // The server is restarted from a copy of the seed with orders and bookings emptied.
        server.stop()
        val seed = com.google.gson.JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject
        seed.add("orders", com.google.gson.JsonArray())
        seed.add("bookings", com.google.gson.JsonArray())
        val file = File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
        // The seed path is handed over through a system property that is cleared in finally, so
        // later server starts use the default seed.
        System.setProperty("canteen.seed", file.path)
        try {
            // Port 0 lets the system pick a free port, which is why baseUrl is read back and set
            // below.
            server = stubserver.CanteenServer.start(0)
        } finally {
            System.clearProperty("canteen.seed")
        }
        // Clients that ApiService.create() builds from here on talk to the restarted server.
        android.calltech.com.utilities.Constants.baseUrl = server.baseUrl()
        signIn()
        val home = home().get()
        tab(home, R.id.tab_wallet)
        waitUntil { home.findViewById<View>(R.id.linNoOrders).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.rvCanteenOrders).visibility)
    }

    /**
     * Retrofit hands a Call's callbacks to the main looper (its AndroidMainExecutor) only when it sees
     * the Dalvik VM, as on a device; on Robolectric's JVM it would call them on OkHttp's thread.
     * This gives it, for one test, the executor it uses on Android.
     */
    private fun withRetrofitOnAndroid(block: () -> Unit) {
        // The static field retrofit2.Platform.callbackExecutor is written through Unsafe's static
        // base and offset rather than Field.set.
        val field = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        // The old executor is kept and put back in finally, so tests that run later see it
        // unchanged even if the block fails.
        val before = unsafe.getObject(base, offset)
        val android = Class.forName("retrofit2.AndroidMainExecutor").getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        unsafe.putObject(base, offset, android)
        try { block() } finally { unsafe.putObject(base, offset, before) }
    }

    @Test
    fun invoiceIsDownloadedAndShownOrHandedToBrowser() = withRetrofitOnAndroid {
        signIn()
        val order = server.orders(1)[0]
        // The order reaches the screen as its JSON text in the "canteenOrder" extra.
        val details = Robolectric.buildActivity(OrderDetailsActivity::class.java,
            Intent(app, OrderDetailsActivity::class.java).putExtra("canteenOrder", order.toString())).setup().get()
        details.findViewById<View>(R.id.btnInvoice).performClick()
        val invoice = next(details, CanteenInvoiceActivity::class.java).get()
        val pdf = invoice.findViewById<PDFView>(R.id.pdfView)
        waitUntil { pdf.visibility == View.VISIBLE }
        assertEquals(1, pdf.pageCount)
        // The downloaded file is written into the activity's cache directory.
        assertEquals(invoice.cacheDir, pdf.file.parentFile)
        // The same path fetched straight from the server must equal the stored file byte for byte.
        val served = java.net.URL(server.baseUrl() + "canteen/invoices/Order-" + order["canteenOrderId"].asInt + ".pdf").readBytes()
        assertTrue(served.contentEquals(pdf.file.readBytes()))

        // The test expects no invoice to be served for order 999; the screen must then hand the
        // invoice URL to a browser through ACTION_VIEW.
        val missing = Robolectric.buildActivity(CanteenInvoiceActivity::class.java,
            Intent(app, CanteenInvoiceActivity::class.java).putExtra("orderId", 999)).setup().get()
        var browser: Intent? = null
        waitUntil { browser = shadowOf(missing).nextStartedActivity; browser != null }
        assertEquals(Intent.ACTION_VIEW, browser!!.action)
        assertEquals(server.baseUrl() + "canteen/invoices/Order-999.pdf", browser!!.dataString)
    }

    @Test
    fun walletShowsBalancesThatFollowASale() {
        signIn()
        val home = home().get()
        tab(home, R.id.tab_settings)
        home.findViewById<View>(R.id.relAccountSales).performClick()
        val wallet = next(home, WalletActivity::class.java)
        val canteen = wallet.get().findViewById<TextView>(R.id.txtCanteenBalance)
        val seller = wallet.get().findViewById<TextView>(R.id.txtSellerBalance)
        waitUntil { canteen.text.isNotEmpty() && canteen.text.toString() != "0.0" }
        val canteenBefore = canteen.text.toString().toDouble()
        val sellerBefore = seller.text.toString().toDouble()

        // The sale is posted straight to the server, outside the UI; blockingFirst runs it on the
        // test thread.
        val sale = ApiService.create().InsertUpdateOrder(CanteenOrder(canteen_id = 1, student_unique_id = "STU-501",
            order_amount = 9.2, vat_percentage = 15, vat_amount = 1.2,
            canteenOrderItems = arrayListOf(DataStudentCart("STU-501", 201, 1, 9.2, 8.0)))).blockingFirst()
        // The test treats response_code 1 as an accepted order.
        assertEquals(1, sale.response_code)
        // Pausing and resuming makes the wallet load its balances again; the test relies on that
        // to see the new sale.
        wallet.pause().resume()
        waitUntil { canteen.text.toString().toDouble() != canteenBefore }
        // Both balances must rise by the sale's 9.2; the 0.001 tolerance absorbs floating-point
        // rounding.
        assertEquals(canteenBefore + 9.2, canteen.text.toString().toDouble(), 0.001)
        assertEquals(sellerBefore + 9.2, seller.text.toString().toDouble(), 0.001)
    }

    @Test
    fun sellerOfOneCanteenTapsItAndTheScreenStaysUsable() {
        // Mona (seller of canteen 1 only) signs up: her OTP, then a password.
        val mona = "0502220002"
        val api = ApiService.create()
        val userId = api.CanteenCheckUserExist(MobileModel(null, mona, false, false, "AndroidC")).blockingFirst().user_id
        // The code the server issued for this mobile number, read from the server instead of from
        // a message.
        val otp = server.pendingOtp(mona)
        api.checkOTP(OTPModel(userId, mona, otp, false, "AndroidC")).blockingFirst()
        api.setPassword(DataLogin(userId, null, mona, "Mona@2025", "", "AndroidC", otp, null, null, false,
            Constants.getUniqueId(app), false, null, null, null)).blockingFirst()
        signIn(mona, "Mona@2025")
        val manage = Robolectric.buildActivity(ManageCanteenActivity::class.java).setup().get()
        val rv = manage.findViewById<RecyclerView>(R.id.rvSchoolsList)
        waitUntil { rv.adapter != null }
        // single() fails unless this seller sees exactly one canteen.
        rows(rv).single().findViewById<View>(R.id.relStudents).performClick()
        // After tapping her only canteen, the progress overlay must be gone, so the screen still
        // takes input.
        assertEquals(View.GONE, manage.findViewById<View>(R.id.rlProgressBar).visibility)
    }

    @Test
    fun switchingCanteenMovesTickAndProducts() {
        signIn()
        val home = home().get()
        tab(home, R.id.tab_products)
        home.findViewById<View>(R.id.btnManageCanteen).performClick()
        val manage = next(home, ManageCanteenActivity::class.java).get()
        val rv = manage.findViewById<RecyclerView>(R.id.rvSchoolsList)
        waitUntil { rv.adapter != null }
        // Pairs each shown canteen's name with whether its tick is visible.
        fun ticks() = rows(rv).map { it.text(R.id.tvCanteenName) to (it.findViewById<View>(R.id.imgTick).visibility == View.VISIBLE) }
        assertEquals(listOf("Main Canteen" to true, "Girls Section Canteen" to false), ticks())

        rows(rv)[1].findViewById<View>(R.id.relStudents).performClick()
        // Products are switched once every stored product_id has 3 in the hundreds (301 / 100 is
        // 3), so none numbered in the 200s, like product 201 sold in canteen 1, remain.
        waitUntil { DataBaseRepository().getUser().canteen_id == 2 && DataBaseRepository().getAllProducts().isNotEmpty() &&
                DataBaseRepository().getAllProducts().all { it.product_id / 100 == 3 } }
        assertEquals(listOf("Main Canteen" to false, "Girls Section Canteen" to true), ticks())

        // Going back to home and running the looper lets the products list refresh.
        manage.onBackPressed()
        idle()
        val products = home.findViewById<RecyclerView>(R.id.rvProducts)
        val names = rows(products).map { it.text(R.id.txtTitle) }
        val stored = DataBaseRepository().getAllProducts().map { it.product_name }
        assertEquals(stored.size, products.adapter!!.itemCount)
        // Only the rows on screen are compared, in stored order, against the start of the stored
        // list.
        assertEquals(stored.take(names.size), names)
    }
}
