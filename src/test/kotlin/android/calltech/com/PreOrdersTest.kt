/*
 * Checks the pre-order screens under Robolectric against the server from ServerTestBase: today's
 * and tomorrow's lists in HomeActivity's pre-orders tab, the history screen, and
 * PreOrderDetailActivity with its accept, decline and next-status actions. Lists are read by
 * walking the laid-out children of each rvCanteenOrders view. Fragments are found among the
 * activity's fragments and their direct children. A detail screen is reached either from the
 * intent a list started or by building that intent from the server's stored booking. Results are
 * checked on screen by row texts, colours, toasts and dialogs, and on the server by a booking's
 * isAccepted value and a student's balance.
 */
package android.calltech.com

import android.app.Activity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.order.PreOrderDetailActivity
import android.calltech.com.activities.order.PreOrderHistoryActivity
import android.calltech.com.activities.order.PreOrderPaymentActivity
import android.calltech.com.fragments.tabs.PreOrdersFutureFragment
import android.calltech.com.fragments.tabs.PreOrdersTodayFragment
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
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

/** Today's, tomorrow's and past pre-orders, and acting on one (PreOrderDetailActivity). */
@Config(qualifiers = "h2000dp")   // tall enough for every row of each list to be laid out
class PreOrdersTest : ServerTestBase() {

    /** Signed in, HomeActivity with the Pre-orders tab shown and today's list loaded. */
    private fun openPreOrders(): ActivityController<HomeActivity> {
        // signIn comes first so home opens signed in. The wait lasts until today's fragment has
        // bound at least one row.
        signIn()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home.get().findViewById<View>(R.id.tab_orders).performClick()
        waitUntil { rows(fragment<PreOrdersTodayFragment>(home.get())).isNotEmpty() }
        return home
    }

    /**
     * Looks one level into each fragment's child manager, since the tab lists sit inside another
     * fragment. first throws if no fragment of type T is attached.
     */
    private inline fun <reified T : Fragment> fragment(a: HomeActivity): T =
        a.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }.filterIsInstance<T>().first()

    private fun rows(f: Fragment): List<View> = rows(f.requireView())

    private fun rows(root: View): List<View> {
        // Returns an empty list while the list view is not yet inflated, so waitUntil conditions
        // can poll rows without throwing.
        val rv = root.findViewById<RecyclerView?>(R.id.rvCanteenOrders) ?: return emptyList()
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * first throws if no row shows that order number.
     */
    private fun row(rows: List<View>, number: String) = rows.first { text(it, R.id.tvOrderId) == number }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Gathers the texts of visible TextViews depth first. Only each TextView's own visibility is
     * checked, not its parents'.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun str(id: Int) = app.getString(id)

    /** Builds the activity that [from] started last, from the intent it sent. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        // Consumes the started intent, so a second next from the same screen needs a second start.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The detail screen as today's list opens it for this booking. */
    private fun detail(bookingId: Int): PreOrderDetailActivity = Robolectric.buildActivity(
        PreOrderDetailActivity::class.java,
        Intent(app, PreOrderDetailActivity::class.java)
            .putExtra("canteenOrder", server.booking(bookingId).toString()).putExtra("showAction", true)
    ).setup().get()

    /**
     * Values seen in these tests: 0 while pending, 1 after accept, -1 after decline, and 2 then 3
     * from next status; 1102 lists as Delivered at 3.
     */
    private fun status(bookingId: Int) = server.booking(bookingId)["isAccepted"].asInt

    @Test
    fun todayListsBookingsWithStatusesAndOpensDetailWithActions() {
        val home = openPreOrders().get()
        val today = rows(fragment<PreOrdersTodayFragment>(home))
        assertEquals(listOf("1101", "1102", "1103", "1104"), today.map { text(it, R.id.tvOrderId) })
        assertEquals(listOf("Pending", "In Progress", "Prepared", "Pending"), today.map { text(it, R.id.tvOrderStatus) })
        // The cast fails if a row's background is not a ColorDrawable. Colours compare as resolved
        // ints, so the expected resource ids go through getColor.
        val colours = today.map { (it.findViewById<View>(R.id.linOrderItem).background as ColorDrawable).color }
        assertEquals(listOf(R.color.order_status_pending, R.color.order_status_in_progress,
            R.color.order_status_prepared, R.color.order_status_pending).map { app.getColor(it) }, colours)

        row(today, "1101").findViewById<View>(R.id.linOrderItem).performClick()
        val d = next(home, PreOrderDetailActivity::class.java)
        val b = server.booking(1)
        assertEquals("1101", text(d, R.id.tvOrderId))
        assertEquals("Omar Khalid Al-Otaibi", text(d, R.id.tvStudentName))
        assertEquals(str(R.string.lblStatusPending), text(d, R.id.tvOrderStatus))
        assertEquals(b["created"].asString, text(d, R.id.tvOrderDate))
        // Total and VAT must match the booking's stored amounts, formatted to two decimals with
        // the unit.
        assertEquals(String.format("%.2f SAR", b["orderAmount"].asDouble), text(d, R.id.txtOrderTotal))
        assertEquals(String.format("%.2f SAR", b["vatAmount"].asDouble), text(d, R.id.txtOrderVat))
        assertEquals(2, d.findViewById<RecyclerView>(R.id.rvItemsPurchased).adapter!!.itemCount)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.btnAccept).visibility)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.btnDecline).visibility)
    }


    @Test
    fun acceptChargesStudentAndListShowsInProgress() {
        val homeController = openPreOrders()
        val home = homeController.get()
        val before = server.student("04A1B2C3")["balance_amount"].asDouble
        row(rows(fragment<PreOrdersTodayFragment>(home)), "1101").findViewById<View>(R.id.linOrderItem).performClick()
        val d = next(home, PreOrderDetailActivity::class.java)
        d.findViewById<View>(R.id.btnAccept).performClick()
        // Accept finishes the detail screen and starts the payment screen, which sends the
        // response.
        assertTrue(d.isFinishing)
        val pay = next(d, PreOrderPaymentActivity::class.java)
        // Waits for the stored status to reach 1, not only for the request to be recorded.
        waitUntil { server.recorded("BookingOrderResponse").isNotEmpty() && status(1) == 1 }
        // Moves the clock on 1.6 s, so the delayed confirmation dialog is showing before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(str(R.string.message_body_accept_confirm),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        val amount = server.booking(1)["orderAmount"].asDouble
        // The student's balance falls by exactly the booking's order amount.
        assertEquals(before - amount, server.student("04A1B2C3")["balance_amount"].asDouble, 0.001)

        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val back = shadowOf(pay).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, back.component!!.className)
        assertTrue(pay.isFinishing)
        // Home is paused and resumed before polling; row 1101 then shows In Progress.
        homeController.pause().resume()
        waitUntil { text(row(rows(fragment<PreOrdersTodayFragment>(home)), "1101"), R.id.tvOrderStatus) == "In Progress" }
    }

    @Test
    fun acceptRefusedByServerShowsLimitMessage() {
        signIn()
        val before = server.student("04123456")["balance_amount"].asDouble
        // Built straight from the stored booking, without going through the lists.
        val d = detail(4)   // 1104, Layla: left limit 0
        d.findViewById<View>(R.id.btnAccept).performClick()
        next(d, PreOrderPaymentActivity::class.java)
        waitUntil { server.recorded("BookingOrderResponse").isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(str(R.string.limit_exceed_message), ShadowToast.getTextOfLatestToast())
        // Refused: booking 4 stays at 0 and Layla's balance is unchanged.
        assertEquals(0, status(4))
        assertEquals(before, server.student("04123456")["balance_amount"].asDouble, 0.001)
    }

    @Test
    fun declineAndLaterStatusesCloseTheScreenAndListsFollow() {
        val homeController = openPreOrders()
        val home = homeController.get()
        row(rows(fragment<PreOrdersTodayFragment>(home)), "1101").findViewById<View>(R.id.linOrderItem).performClick()
        val declined = next(home, PreOrderDetailActivity::class.java)
        declined.findViewById<View>(R.id.btnDecline).performClick()
        waitUntil { declined.isFinishing }
        // Declining sets booking 1 to -1 once the screen has finished.
        assertEquals(-1, status(1))

        // 1102 in progress -> prepared -> delivered, each from a fresh detail screen.
        for (target in listOf(2, 3)) {
            val d = detail(2)
            // A booking past pending shows no accept button, only next status.
            assertEquals(View.GONE, d.findViewById<View>(R.id.btnAccept).visibility)
            d.findViewById<View>(R.id.btnNextStatus).performClick()
            waitUntil { d.isFinishing }
            assertEquals(target, status(2))
        }
        homeController.pause().resume()
        waitUntil {
            val today = rows(fragment<PreOrdersTodayFragment>(home))
            text(row(today, "1101"), R.id.tvOrderStatus) == "Declined" &&
                text(row(today, "1102"), R.id.tvOrderStatus) == "Delivered"
        }
    }

    @Test
    fun bookingRequestsThatFailSaySo() {
        signIn()
        // Both detail screens are built while the server is up, since detail reads the booking
        // from it.
        val pending = detail(1)
        val inProgress = detail(2)
        server.stop()
        pending.findViewById<View>(R.id.btnAccept).performClick()
        next(pending, PreOrderPaymentActivity::class.java)
        // Counting toasts tells the two failures apart, as both show the same common error.
        waitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals(str(R.string.common_error), ShadowToast.getTextOfLatestToast())
        inProgress.findViewById<View>(R.id.btnNextStatus).performClick()
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals(str(R.string.common_error), ShadowToast.getTextOfLatestToast())
        // Neither booking changed: 1 stays at 0 and 2 stays at 1.
        assertEquals(listOf(0, 1), listOf(status(1), status(2)))
    }

    @Test
    fun tomorrowListsFutureBookingsAndTapShowsInformation() {
        val home = openPreOrders().get()
        val future = fragment<PreOrdersFutureFragment>(home)
        waitUntil { rows(future).isNotEmpty() }
        assertEquals(listOf("1105", "1106", "1107"), rows(future).map { text(it, R.id.tvOrderId) })
        rows(future)[0].findViewById<View>(R.id.linOrderItem).performClick()
        // Tapping a future booking only shows a dialog, and no screen is started.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(str(R.string.headerPreOrder), str(R.string.message_future_order)),
            texts(dialog.window!!.decorView).filter { it.isNotBlank() && it != str(R.string.label_ok) })
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun historyListsPastBookingsAndOpensDetailWithoutActions() {
        val home = openPreOrders().get()
        home.findViewById<View>(R.id.btnOrderHistory).performClick()
        val history = next(home, PreOrderHistoryActivity::class.java)
        // History rows are read from the activity's window, since that screen holds its list
        // directly.
        waitUntil { rows(history.window.decorView).isNotEmpty() }
        val past = rows(history.window.decorView)
        assertEquals(listOf("1108", "1109", "1110"), past.map { text(it, R.id.tvOrderId) })
        assertEquals(listOf("Delivered", "Declined", "Canceled"), past.map { text(it, R.id.tvOrderStatus) })

        past[0].findViewById<View>(R.id.linOrderItem).performClick()
        val d = next(history, PreOrderDetailActivity::class.java)
        assertEquals("1108", text(d, R.id.tvOrderId))
        assertEquals(str(R.string.lblStatusDelivered), text(d, R.id.tvOrderStatus))
        // Opened from history, the detail screen hides the whole actions bar.
        assertEquals(View.GONE, d.findViewById<View>(R.id.linActions).visibility)
    }
}
