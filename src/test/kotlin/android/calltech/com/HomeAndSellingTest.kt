/*
 * Drives the seller app end to end under Robolectric against the server from ServerTestBase. Each
 * test signs in, opens HomeActivity and scans a card by sending an NFC intent. Each screen a
 * screen starts is rebuilt from the intent it sent. Every controller built through open is kept in
 * screens, so closeScreens can tear them down in reverse order after each test. Assertions read
 * view texts, list rows, toasts and dialogs on the app side, and recorded requests, students,
 * products and orders on the server side. Helpers advance the main looper between steps, so order
 * matters: settle before reading a list, and follow only after a start has been seen.
 */
package android.calltech.com

import android.app.Activity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.order.CartActivity
import android.calltech.com.activities.order.NoBalanceActivity
import android.calltech.com.activities.order.OrderActivity
import android.calltech.com.activities.order.PaymentActivity
import android.calltech.com.fragments.MainFragment
import android.calltech.com.fragments.tabs.OrdersFragment
import android.calltech.com.fragments.tabs.PreOrdersFragment
import android.calltech.com.fragments.tabs.ProductFragment
import android.calltech.com.fragments.tabs.ScanCustomerFragment
import android.calltech.com.fragments.tabs.SettingsFragment
import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.DataStudentCart
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.DialogInterface
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.messaging.FirebaseMessaging
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Home, card scan, order, cart and payment, signed in as the seeded seller (canteen 1). */
@Config(qualifiers = "w411dp-h2000dp")
class HomeAndSellingTest : ServerTestBase() {
    /**
     * Every controller opened in a test, oldest first; closeScreens walks it backwards so screens
     * started later are destroyed before the screens that started them.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * Card id of the student Omar, written as hex; scan turns each pair of digits into one byte of
     * the tag id.
     */
    private val omar = "04A1B2C3"

    @After
    fun closeScreens() {
        // runCatching keeps one failing pause, stop or destroy (say, on a screen that already
        // finished) from skipping the rest or failing the test after it ran.
        screens.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // deviceCheckAsksForUpdateForcesItAndSignsOutWhenTheServerSays sets this property;
        // clearing it here keeps that store version from carrying into later tests in the same
        // JVM.
        System.clearProperty("canteen.storeVersion")
    }

    /**
     * setup drives the activity through create, start and resume until it is visible. The
     * controller is recorded before it is returned, so teardown finds it even if the test fails
     * right after.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)) =
        Robolectric.buildActivity(cls, intent).setup().also { screens += it }

    /** Opens the screen [from] started last, with the intent it was started with. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the shadow's queue, so each start can be
        // followed only once. A null here fails at component!!.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return open(cls, intent)
    }

    private fun signedInHome(): ActivityController<HomeActivity> {
        signIn()
        val home = open(HomeActivity::class.java)
        // Waits for the product sync (8 products) and for the stored user to carry canteen 1, so
        // later screens read a filled local database.
        waitUntil { DataBaseRepository().getAllProducts().size == 8 && DataBaseRepository().getUser().canteen_id == 1 }
        return home
    }

    /** A card held to the reader: foreground dispatch hands the tag to the resumed screen. */
    private fun <T : Activity> scan(screen: ActivityController<T>, card: String) {
        // Parses the hex two digits at a time; toByte keeps the low 8 bits, so "A1" (161) becomes
        // -95, and "04A1B2C3" yields four bytes.
        val id = card.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // newIntent delivers to the existing resumed activity, as SINGLE_TOP would. The intent
        // names the screen's own class, so that screen handles the tag.
        screen.newIntent(Intent(app, screen.get().javaClass).setAction(NfcAdapter.ACTION_TAG_DISCOVERED)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(NfcAdapter.EXTRA_ID, id))
    }

    private fun scanToOrder(home: ActivityController<HomeActivity>, card: String): OrderActivity {
        scan(home, card)
        // Peeks without consuming, so follow can still take the same intent.
        waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
        val order = follow(home.get(), OrderActivity::class.java).get()
        // Either check means the order screen has reached its forbidden-products step: the list
        // came back non-empty, or the request went out and the list may be empty. settle then runs
        // its posted UI work.
        waitUntil { order.forbiddenProductsIds.isNotEmpty() || server.recorded("GetForbiddenProducts").isNotEmpty() }
        settle()
        return order
    }

    /**
     * Runs main-looper tasks due within the next 100 ms of simulated time, letting adapters bind
     * rows and posted click handlers finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.list(id: Int): RecyclerView = findViewById(id)

    private fun RecyclerView.texts(id: Int): List<String> {
        settle()
        // Reads only laid-out children, so rows beyond the screen would be missed; the tall
        // qualifier on the class keeps every row laid out.
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    }

    /** Clicks the view [viewId] in the row whose [labelId] shows [label]. */
    private fun RecyclerView.click(labelId: Int, label: String, viewId: Int) {
        settle()
        // first throws NoSuchElementException if no row shows the label, failing the test at that
        // point.
        val row = (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(labelId).text.toString() == label }
        row.findViewById<View>(viewId).performClick()
        settle()
    }

    /**
     * Each repeat looks the row up again, since a click re-binds the list and the old row view may
     * now show another product.
     */
    private fun addToOrder(order: OrderActivity, product: String, times: Int = 1) = repeat(times) {
        val row = (0 until order.list(R.id.rvProducts).also { settle() }.childCount).map { order.list(R.id.rvProducts).getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.txtProductName).text.toString() == product }
        // When the +/- buttons are visible, the product is already in the cart and btnAddProduct
        // raises its count; otherwise relAddToCart makes the first add.
        val plus = if (row.findViewById<View>(R.id.relAddButtons).visibility == View.VISIBLE) R.id.btnAddProduct else R.id.relAddToCart
        order.list(R.id.rvProducts).click(R.id.txtProductName, product, plus)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Checks the sync results, the five bottom tabs in order and the fragment each one shows, then
     * the device check, then that the push token goes up only once across two starts.
     */
    @Test
    fun homeSyncsProductsShowsTabsKeepsKnownDeviceAndSendsPushTokenOnce() {
        val home = signedInHome().get()
        assertEquals((201..208).toList(), DataBaseRepository().getAllProducts().map { it.product_id }.sorted())
        assertEquals(listOf("Sandwiches", "Drinks", "Snacks"), DataBaseRepository().getAllCategories().map { it.category_name })

        val main = home.supportFragmentManager.findFragmentById(R.id.fragment_container) as MainFragment
        val nav = main.requireView().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        assertEquals(listOf(R.id.tab_products, R.id.tab_orders, R.id.tab_scan, R.id.tab_wallet, R.id.tab_settings),
            (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        assertEquals(R.id.tab_scan, nav.selectedItemId)
        // Reads the fragment now in the inner container, whose id is spelled as the layout spells
        // it.
        fun shown() = home.supportFragmentManager.findFragmentById(R.id.container_fragmnent)!!.javaClass
        assertEquals(ScanCustomerFragment::class.java, shown())
        // The loop ends on tab_scan, so it also checks that coming back to the first tab shows the
        // scan fragment again.
        for ((tab, fragment) in listOf(R.id.tab_products to ProductFragment::class.java, R.id.tab_orders to PreOrdersFragment::class.java,
            R.id.tab_wallet to OrdersFragment::class.java, R.id.tab_settings to SettingsFragment::class.java, R.id.tab_scan to ScanCustomerFragment::class.java)) {
            nav.findViewById<View>(tab).performClick()
            settle()
            assertEquals(fragment, shown())
        }

        // The device check: the device registered at sign-in is known, so the session stays.
        waitUntil { server.recorded("ValidateCanteenDevice").isNotEmpty() }
        // The first recorded device check must carry this device's id as Constants.getUniqueId
        // computes it.
        assertEquals(Constants.getUniqueId(app), server.recorded("ValidateCanteenDevice")[0]["device_unique_id"].asString)
        assertTrue(app.getBoolFromPref(Constants.KEY_IS_LOGGDED_IN))
        assertFalse(home.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        // The push token goes up once; a later start with the same token sends nothing.
        val token = FirebaseMessaging.getInstance().token.result
        waitUntil { server.recorded("updateToken").isNotEmpty() }
        assertEquals(token, server.recorded("updateToken")[0]["push_token"].asString)
        // A second HomeActivity start. Waiting for its device check (the second one recorded)
        // gives its token step time to run before the count is checked.
        open(HomeActivity::class.java)
        waitUntil { server.recorded("ValidateCanteenDevice").size == 2 }
        assertEquals(1, server.recorded("updateToken").size)
    }

    @Test
    fun deviceCheckAsksForUpdateForcesItAndSignsOutWhenTheServerSays() {
        signIn()
        // Store version "1.1" brings an update prompt that still has a dismiss button. Later,
        // "2.0" brings one with no dismiss button that cannot be cancelled, while the session
        // stays.
        System.setProperty("canteen.storeVersion", "1.1")
        open(HomeActivity::class.java)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update Available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 1.1 of the app"))
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)

        System.setProperty("canteen.storeVersion", "2.0")
        val forced = open(HomeActivity::class.java)
        // Waits for a dialog other than the first, which stays the latest until the second start
        // shows its own.
        waitUntil { ShadowDialog.getLatestDialog() != dialog }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Version 2.0 of the app"))
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
        assertTrue(app.getBoolFromPref(Constants.KEY_IS_LOGGDED_IN))

        // This device's log-out is recorded; the next device check asks to sign out.
        forced.get().handleLogOut()
        waitUntil { server.recorded("recordLogOut").isNotEmpty() }
        val home = open(HomeActivity::class.java).get()
        waitUntil { shadowOf(home).peekNextStartedActivity() != null }
        val login = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Login starts as a new task that clears the old one, so Back cannot return to the
        // signed-out home.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(home.isFinishing)
        assertFalse(app.getBoolFromPref(Constants.KEY_IS_LOGGDED_IN))
        // The stored user is reset after sign-out, and its id reads 0.
        assertEquals(0, DataBaseRepository().getUser().user_id)
    }

    /**
     * Swapping the io scheduler for a TestScheduler holds every io-scheduled request until
     * triggerActions. So the answers arrive only after changeFragement has replaced the drawer's
     * screen with a bare Fragment.
     */
    @Test
    fun deviceCheckStoresTheUserWhicheverScreenTheDrawerShows() {
        signIn()
        // The requests wait until the drawer has shown another screen; their answers come after.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            open(HomeActivity::class.java).get().changeFragement(Fragment())
            io.triggerActions()
        } finally {
            // reset in finally restores the default schedulers even if opening fails, so other
            // tests do not inherit the held scheduler.
            RxJavaPlugins.reset()
        }
        // The user is still stored from those answers, although the screen showing changed under
        // them.
        waitUntil { DataBaseRepository().getUser().canteen_id == 1 }
    }

    @Test
    fun pushTokenThatFailedToGoUpIsSentOnTheNextStart() {
        signIn()
        // With the server down the token upload fails, and no token is kept in the preference.
        server.stop()
        open(HomeActivity::class.java)
        settle()
        assertEquals("", app.getStringFromPref(Constants.PUSH_TOKEN))
        // After the restart, the next home start finds no stored token, sends it, and then stores
        // the value Firebase reports.
        startServer()
        open(HomeActivity::class.java)
        waitUntil { server.recorded("updateToken").isNotEmpty() }
        waitUntil { app.getStringFromPref(Constants.PUSH_TOKEN) == FirebaseMessaging.getInstance().token.result }
    }

    @Test
    fun scanningACardOpensTheOrderForItsStudent() {
        val order = scanToOrder(signedInHome(), omar)
        // The card id goes to the wallet lookup exactly as scanned; the answer fills the header
        // and the stored customer.
        assertEquals(omar, server.recorded("GetWalletDetailByCardId")[0]["card_id"].asString)
        assertEquals("Omar Khalid Al-Otaibi", order.text(R.id.tvStudentName))
        assertEquals("Primary/ Grade 4/ 1", order.text(R.id.tvStudentLevels))
        // The photo is set after the texts, so the test waits for a drawable rather than asserting
        // at once.
        waitUntil { order.findViewById<ImageView>(R.id.imgStudent).drawable != null }
        assertEquals("STU-501", DataBaseRepository().getCustomer()!!.student_unique_id)
    }

    @Test
    fun unknownCardAndStudentsWithoutMoneyDoNotReachTheOrder() {
        val home = signedInHome()
        // A card id the server links to no student: only a toast appears, and no screen starts.
        scan(home, "0A0B0C0D")
        waitUntil { toast() == app.getString(R.string.message_card_not_linked) }
        assertNull(shadowOf(home.get()).peekNextStartedActivity())
        // Step 1 visible and step 2 hidden means the scan screen is back to waiting for a card,
        // not showing a lookup in progress.
        fun waitingForCard() = home.get().findViewById<View>(R.id.relProgressViewStep1).visibility == View.VISIBLE &&
            home.get().findViewById<View>(R.id.relProgressViewStep2).visibility == View.GONE
        assertTrue(waitingForCard())

        // Either a balance of 0 (Yousef) or a left limit of 0 (Layla) opens NoBalanceActivity
        // instead of the order.
        for ((card, name) in listOf("0489ABCD" to "Yousef", "04123456" to "Layla")) { // balance 0; left limit 0
            scan(home, card)
            waitUntil { shadowOf(home.get()).peekNextStartedActivity() != null }
            val noBalance = follow(home.get(), NoBalanceActivity::class.java).get()
            assertEquals("$name has no balance left", noBalance.text(R.id.txtNoBalanceTitle))
            assertTrue(noBalance.text(R.id.txtNoBalanceBody).startsWith("$name has used today's limit"))
            noBalance.findViewById<View>(R.id.btnBack).performClick()
            assertTrue(noBalance.isFinishing)
        }

        // The lookup fails (server down): the failure is shown and the screen waits for a card.
        server.stop()
        scan(home, omar)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog's message is the common error string; no screen is started.
        assertEquals(app.getString(R.string.common_error), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(waitingForCard())
    }

    @Test
    fun orderListsCategoriesFiltersAndCountsTheCart() {
        val order = scanToOrder(signedInHome(), omar)
        val categories = order.list(R.id.rvCategories)
        val products = order.list(R.id.rvProducts)
        // "All" comes before the three synced categories and shows all 8 products; "Drinks"
        // narrows the list to its three.
        assertEquals(listOf("All", "Sandwiches", "Drinks", "Snacks"), categories.texts(R.id.btnCategory))
        assertEquals(8, products.texts(R.id.txtProductName).size)
        categories.click(R.id.btnCategory, "Drinks", R.id.btnCategory)
        assertEquals(listOf("Orange Juice", "Laban 200 ml", "Soda Can"), products.texts(R.id.txtProductName))
        categories.click(R.id.btnCategory, "All", R.id.btnCategory)

        addToOrder(order, "Chicken Sandwich", 2)
        assertEquals("2", order.text(R.id.txtQuantity))
        // Two Chicken Sandwiches at 9.20 give 18.40; VAT is 15% of that total, 18.40 × 0.15 =
        // 2.76.
        assertEquals("18.40 SAR", order.text(R.id.txtTotalPrice))
        assertEquals(2.76, order.totalVat, 0.001)
        // Omar's left limit 40.00 minus 18.40 leaves 21.60.
        assertEquals("Omar can still spend 21.60 SAR today (the limit left before this order was 40.00 SAR).", order.text(R.id.txtOrderCaption))
        products.click(R.id.txtProductName, "Chicken Sandwich", R.id.btnSubtractProduct)
        assertEquals("9.20 SAR", order.text(R.id.txtTotalPrice))
        // A product picked under another category still counts in the total.
        categories.click(R.id.btnCategory, "Drinks", R.id.btnCategory)
        addToOrder(order, "Orange Juice")
        // One sandwich (9.20) plus Orange Juice (3.45) is 12.65, and 40.00 − 12.65 = 27.35 in the
        // caption below.
        assertEquals("12.65 SAR", order.text(R.id.txtTotalPrice))
        assertEquals("Omar can still spend 27.35 SAR today (the limit left before this order was 40.00 SAR).", order.text(R.id.txtOrderCaption))

        // Recreated (turned, say), the screen keeps its cart.
        @Suppress("UNCHECKED_CAST")
        val again = (screens.last() as ActivityController<OrderActivity>).recreate().get()
        settle()
        assertEquals(listOf("2", "12.65 SAR"), listOf(again.text(R.id.txtQuantity), again.text(R.id.txtTotalPrice)))
    }

    @Test
    fun orderRefusesOverLimitOutOfStockForbiddenAndEmptyCart() {
        val home = signedInHome()
        val order = scanToOrder(home, omar)
        waitUntil { order.forbiddenProductsIds.isNotEmpty() }
        // These are the forbidden product ids for Omar. Tapping the cart while it is empty only
        // shows a toast and starts nothing.
        assertEquals(listOf(206, 208), order.forbiddenProductsIds.sorted())
        order.findViewById<View>(R.id.relCart).performClick()
        assertEquals(app.getString(R.string.one_product_message), toast())
        assertNull(shadowOf(order).peekNextStartedActivity())
        addToOrder(order, "Falafel Wrap")
        assertEquals(app.getString(R.string.no_stock_message), toast())
        addToOrder(order, "Chocolate Bar")
        assertEquals(app.getString(R.string.forbidden_message), toast())
        // Four sandwiches: 4 × 9.20 = 36.80, within the 40.00 left limit. A fifth would make
        // 46.00, so it is refused and the total stays 36.80.
        addToOrder(order, "Chicken Sandwich", 4)
        assertEquals("36.80 SAR", order.text(R.id.txtTotalPrice))
        addToOrder(order, "Chicken Sandwich")
        assertEquals(app.getString(R.string.limit_exceed_message), toast())
        assertEquals("36.80 SAR", order.text(R.id.txtTotalPrice))

        // canAddProducts: 1, -1 over the left limit (to the halala), -2 no stock.
        fun can(price: Double, stock: Int = 5) = order.canAddProducts(DataCanteen(product_price = price, product_stock = stock))
        // With 36.80 already in the cart, 3.20 reaches exactly 40.00 and is allowed. 3.21 passes
        // it by one halala. A product with stock 0 gives -2 even at 0.01.
        assertEquals(listOf(1, -1, -2), listOf(can(3.20), can(3.21), can(0.01, 0)))
        // The limit is the lower of the left limit and the balance (Huda: left 60, balance 15).
        val huda = scanToOrder(home, "04FEDCBA")
        fun hudaCan(price: Double) = huda.canAddProducts(DataCanteen(product_price = price, product_stock = 5))
        // With Huda's cart empty, the limit is min(60, 15) = 15: 15.00 fits and 15.01 does not.
        assertEquals(listOf(1, -1), listOf(hudaCan(15.00), hudaCan(15.01)))
    }

    private fun cartFor(home: ActivityController<HomeActivity>, card: String, vararg items: Pair<String, Int>): CartActivity {
        val order = scanToOrder(home, card)
        for ((name, times) in items) addToOrder(order, name, times)
        // The cart button on the order screen starts CartActivity; following it and settling binds
        // the cart rows before they are read.
        order.findViewById<View>(R.id.relCart).performClick()
        return follow(order, CartActivity::class.java).get().also { settle() }
    }

    @Test
    fun cartShowsItemsAndTotalsChangesQuantitiesAndProceedsToPayment() {
        val cart = cartFor(signedInHome(), omar, "Chicken Sandwich" to 2, "Orange Juice" to 1)
        val rows = cart.list(R.id.rvCartProducts)
        assertEquals(listOf("Chicken Sandwich", "Orange Juice"), rows.texts(R.id.txtTitle))
        assertEquals(listOf("18.40 SAR", "3.45 SAR"), rows.texts(R.id.txtPrice))
        // The total is 18.40 + 3.45 = 21.85. VAT is 15% of it, 3.2775, shown as 3.28. The subtotal
        // is the rest: 21.85 − 3.28 = 18.57.
        assertEquals(listOf("18.57 SAR", "3.28 SAR", "21.85 SAR"), listOf(cart.text(R.id.txtOrderSubtotal), cart.text(R.id.txtOrderVat), cart.text(R.id.txtOrderTotal)))
        rows.click(R.id.txtTitle, "Orange Juice", R.id.btnAddProduct)
        // Both rows show 2 after the juice's plus, and the total is 18.40 + 2 × 3.45 = 25.30.
        assertEquals(listOf("2", "2"), rows.texts(R.id.productQuantity))
        assertEquals("25.30 SAR", cart.text(R.id.txtOrderTotal))
        // Two minuses take the juice from 2 to 0, and its row leaves the cart.
        repeat(2) { rows.click(R.id.txtTitle, "Orange Juice", R.id.btnSubtractProduct) }
        assertEquals(listOf("Chicken Sandwich"), rows.texts(R.id.txtTitle))
        // With only 18.40 left in the cart: VAT 2.76, subtotal 18.40 − 2.76 = 15.64, and 40.00 −
        // 18.40 = 21.60 still to spend.
        assertEquals(listOf("15.64 SAR", "2.76 SAR", "18.40 SAR"), listOf(cart.text(R.id.txtOrderSubtotal), cart.text(R.id.txtOrderVat), cart.text(R.id.txtOrderTotal)))
        assertEquals("Omar can still spend 21.60 SAR today (the limit left before this order was 40.00 SAR).", cart.text(R.id.txtOrderCaption))

        cart.findViewById<View>(R.id.relCart).performClick()
        val payment = follow(cart, PaymentActivity::class.java).get()
        assertEquals("18.40 SAR", payment.text(R.id.txtTotalAmount))
    }

    /**
     * Returns the controller rather than the activity, so tests can send NFC intents to the
     * payment screen through scan.
     */
    private fun paymentFor(home: ActivityController<HomeActivity>, card: String, vararg items: Pair<String, Int>): ActivityController<PaymentActivity> {
        val cart = cartFor(home, card, *items)
        cart.findViewById<View>(R.id.relCart).performClick()
        return follow(cart, PaymentActivity::class.java)
    }

    /** The sheet and the 1.5 s before the screen goes home. */
    private fun finishPayment(payment: PaymentActivity): Intent {
        // settle runs inside the condition, so each poll moves the simulated clock on until the
        // delayed start of home appears.
        waitUntil { settle(); shadowOf(payment).peekNextStartedActivity() != null }
        return shadowOf(payment).nextStartedActivity
    }

    @Test
    fun paymentWithTheStudentsCardCompletesTheOrder() {
        val home = signedInHome()
        // Starting point: balance 150.0 and left limit 40.0 for Omar, and stock 25 for product
        // 201.
        assertEquals(listOf(150.0, 40.0), server.student(omar).let { listOf(it["balance_amount"].asDouble, it["daily_left_limit"].asDouble) })
        assertEquals(25, server.product(201)["productStock"].asInt)
        val payment = paymentFor(home, omar, "Chicken Sandwich" to 2)
        assertEquals("18.40 SAR", payment.get().text(R.id.txtTotalAmount))

        // A card of another student is refused on the payment screen, and no order request is
        // sent.
        scan(payment, "04D5E6F7") // Sara's card
        assertEquals("This card does not belong to Omar. Please scan Omar's card.", toast())
        assertTrue(server.recorded("InsertUpdateOrder").isEmpty())

        assertEquals(1, payment.get().customer!!.school_id)
        scan(payment, omar)
        // Two scans in a row. The test waits for the first order and later checks that exactly one
        // was recorded.
        scan(payment, omar) // tapped again before the answer: no second order
        waitUntil { server.recorded("InsertUpdateOrder").isNotEmpty() }
        waitUntil { BottomSheetBehavior.from(payment.get().findViewById<LinearLayout>(R.id.bottom_sheet)).state == BottomSheetBehavior.STATE_EXPANDED }
        val back = finishPayment(payment.get())
        assertEquals(HomeActivity::class.java.name, back.component!!.className)
        // CLEAR_TOP is checked through a mask, so other flags set alongside it do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP)
        assertEquals(app.getString(R.string.message_order_completed), toast())
        assertEquals(1, server.recorded("InsertUpdateOrder").size)

        // The server's stored orders for canteen 1; [0] is the one just paid.
        val stored = server.orders(1)[0]
        assertEquals(listOf(18.40, 2.76), listOf(stored["orderAmount"].asDouble, stored["vatAmount"].asDouble))
        assertEquals("Omar Khalid Al-Otaibi", stored["studentName"].asString)
        val item = stored["canteenOrderItems"].asJsonArray[0].asJsonObject
        assertEquals(listOf(201, 2), listOf(item["productID"].asInt, item["productQuantity"].asInt))
        // 150.0 − 18.40 = 131.6 and 40.0 − 18.40 = 21.6; the stock falls by the 2 sold, from 25 to
        // 23.
        assertEquals(listOf(131.6, 21.6), server.student(omar).let { listOf(it["balance_amount"].asDouble, it["daily_left_limit"].asDouble) })
        assertEquals(23, server.product(201)["productStock"].asInt)
    }

    @Test
    fun paymentRefusedByTheServerShowsTheLimitMessage() {
        val home = signedInHome()
        val ordersBefore = server.orders(1).size
        // While Sara (left limit 12.50) pays 9.20 here, another till sells her a juice (3.45).
        val payment = paymentFor(home, "04D5E6F7", "Chicken Sandwich" to 1)
        // The order goes straight through ApiService for canteen 1, with one Orange Juice at 3.45.
        // blockingFirst waits for its answer.
        val other = ApiService.create().InsertUpdateOrder(CanteenOrder(canteen_id = 1, student_unique_id = "STU-502", order_amount = 3.45,
            canteenOrderItems = arrayListOf(DataStudentCart("STU-502", 204, 1, 3.45, 3.0, 0, "Orange Juice")))).blockingFirst()
        // 12.50 − 3.45 = 9.05, now below the 9.20 this payment screen is about to charge.
        assertEquals(9.05, other.daily_left_limit, 0.001)

        scan(payment, "04D5E6F7")
        val back = finishPayment(payment.get())
        assertEquals(HomeActivity::class.java.name, back.component!!.className)
        assertEquals(app.getString(R.string.limit_exceed_message), toast())
        // Only the direct order was stored. The refused payment adds none, and the left limit
        // stays at 9.05.
        assertEquals(ordersBefore + 1, server.orders(1).size)
        assertEquals(9.05, server.student("04D5E6F7")["daily_left_limit"].asDouble, 0.001)
    }
}
