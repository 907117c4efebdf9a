/*
 * Checks the Settings tab, password change, log out, the support and terms rows, and push handling
 * under Robolectric against the test server. Screens are built directly and moved on with idle,
 * which runs the main looper over 50 ms of clock, or with waitUntil when a reply comes from
 * another thread. Push tests build MyFirebaseMessagingService with the intent Firebase would
 * deliver, then read posted notifications from the shadow NotificationManager and reports from the
 * server's recorded requests. The login helper calls the API directly, so tests can check which
 * password the server now accepts without going through the screens.
 */
package android.calltech.com

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.profile.ResetPasswordActivity
import android.calltech.com.activities.signin.SplashActivity
import android.calltech.com.firebase.MyFirebaseMessagingService
import android.calltech.com.model.DataLogin
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessagingService
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Settings tab, password change, log out, support, push messages and their dismissal. */
class SettingsAndPushTest : ServerTestBase() {

    /**
     * Advances the clock 50 ms and runs what falls due; enough for posted UI work, but network
     * replies still need waitUntil.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** HomeActivity on its Settings tab, after the device check stored the seller. */
    private fun settings(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A nonzero canteen_id means HomeActivity's device check has answered and stored the
        // seller before the tab is opened.
        waitUntil { DataBaseRepository().getUser().canteen_id != 0 }
        home.findViewById<View>(R.id.tab_settings).performClick()
        idle()
        return home
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dialogMessage(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    /**
     * Uses the seeded seller's mobile with an empty OTP; tests read the returned message, which is
     * "success" only when the password is accepted.
     */
    private fun login(password: String) = ApiService.create().CanteenLogin(
        DataLogin(0, null, "0501110001", password, "", "AndroidC", "", null, null, false,
            Constants.getUniqueId(app), false, null, null, null)).blockingFirst()

    @Test
    fun settingsShowsUserAndRegistersSupportChat() {
        signIn()
        val home = settings()
        val user = DataBaseRepository().getUser()
        assertEquals(user.user_name, home.text(R.id.txtUserName))
        assertEquals("0501110001", home.text(R.id.txtMobile))
        // Opening Settings registers the signed-in user with the Intercom client under id 101 and
        // the stored user name.
        assertTrue(Intercom.client().isUserRegistered)
        assertEquals("101", Intercom.client().userId)
        assertEquals(user.user_name, Intercom.client().attributes["name"])
    }

    /**
     * Types the three fields, taps Reset and idles; any dialog the tap raised is then the latest
     * one.
     */
    private fun resetScreen(old: String, new: String, confirm: String): ResetPasswordActivity {
        val screen = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.etoldPassword).setText(old)
        screen.findViewById<EditText>(R.id.etNewPassword).setText(new)
        screen.findViewById<EditText>(R.id.etConfirmNewPassword).setText(confirm)
        screen.findViewById<View>(R.id.btnResetPassword).performClick()
        idle()
        return screen
    }

    @Test
    fun changePasswordRefusals() {
        signIn()
        // A five-letter new password leaves the reset button disabled instead of raising a dialog.
        val screen = resetScreen("Canteen@2024", "short", "abcdefgh")
        assertFalse(screen.findViewById<View>(R.id.btnResetPassword).isEnabled)

        resetScreen("Canteen@2024", "Lunch@2025", "Lunch@2026")
        assertEquals(app.getString(R.string.check_mismatch_password), dialogMessage())
        // Lunch@2 matches its confirmation but has 7 characters, so it gets the length message.
        resetScreen("Canteen@2024", "Lunch@2", "Lunch@2")
        assertEquals(app.getString(R.string.enter_password_length), dialogMessage())
        // A wrong old password passes the local checks, goes to the server as ChangePassword and
        // is refused there.
        resetScreen("Wrong@2024", "Lunch@2025", "Lunch@2025")
        waitUntil { server.recorded("ChangePassword").isNotEmpty() && dialogMessage() == app.getString(R.string.fail_reset_password) }
        // The old password still signs in, so nothing was changed.
        assertEquals("success", login("Canteen@2024").message)
    }

    @Test
    fun changePasswordWithRightOldOneSignsInWithTheNew() {
        signIn()
        val home = settings()
        home.findViewById<View>(R.id.relChangePassword).performClick()
        // The row starts ResetPasswordActivity; the test then builds its own instance through
        // resetScreen instead of following the intent.
        assertEquals(ResetPasswordActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        val screen = resetScreen("Canteen@2024", "Lunch@2025", "Lunch@2025")
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.success_reset_password) }
        assertTrue(screen.isFinishing)
        // After the change the server refuses the old password and accepts the new one.
        assertFalse(login("Canteen@2024").message == "success")
        assertEquals("success", login("Lunch@2025").message)
    }

    @Test
    fun logOutEmptiesEverythingAndOpensSignIn() {
        signIn()
        val home = settings()
        home.findViewById<View>(R.id.cardLogOut).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.msgLogOut), dialogMessage())
        assertEquals(app.getString(R.string.titleLogOut), dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Confirming sends recordLogOut with this installation's device id, clears the prefs and
        // the local user, products, categories and canteen, then starts LoginActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { server.recorded("recordLogOut").isNotEmpty() }
        assertEquals(Constants.getUniqueId(app), server.recorded("recordLogOut")[0]["device_unique_id"].asString)
        assertFalse(app.getBoolFromPref(Constants.KEY_IS_LOGGDED_IN))
        assertEquals("", app.getStringFromPref(Constants.KEY_AUTH_TOKEN))
        val repo = DataBaseRepository()
        assertEquals(0, repo.getUser().user_id)
        // After the wipe the repository hands back objects with zero ids and empty lists.
        assertTrue(repo.getAllProducts().isEmpty() && repo.getAllCategories().isEmpty() && repo.getCanteen().canteen_id == 0)
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)

        // A fresh splash after log out reads the cleared flag and, after its 5 s wait, opens
        // LoginActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun supportOpensMessengerAndTermsOpenBrowser() {
        signIn()
        val home = settings()
        home.findViewById<View>(R.id.relSupport).performClick()
        // The support row opens the Intercom messenger once per tap; the policy row starts an
        // ACTION_VIEW intent for the terms page.
        assertEquals(1, Intercom.client().messengerOpenCount)
        home.findViewById<View>(R.id.relPolicy).performClick()
        val browser = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://vendor.example/docs/tos.html", browser.dataString)
    }

    private fun deliver(intent: Intent) {
        // startCommand passes the intent to the service; the test waits until the service stops
        // itself, which marks the message as handled.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
    }

    /**
     * The payload is JSON under the aps extra: an alert title and body, the noti_id and a
     * category.
     */
    private fun push(notiId: Int) = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("aps",
        """{"alert":{"title":"Pre-order","body":"Omar booked a sandwich"},"noti_id":$notiId,"category":"booking"}""")

    /**
     * A getter, so each read lists the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun pushWhileSignedInPostsNotificationAndReportsIt() {
        signIn()
        deliver(push(77))
        // Posting the notification also reports it to notificationlistner with notification_action
        // 1, and it carries a deleteIntent for the dismissal.
        waitUntil { server.recorded("notificationlistner").isNotEmpty() }
        val n = notifications.single()
        assertEquals("Pre-order", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Omar booked a sandwich", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertNotNull(n.deleteIntent)
        val report = server.recorded("notificationlistner").single()
        assertEquals(77, report["noti_id"].asInt)
        assertEquals(1, report["notification_action"].asInt)

        // Sending the deleteIntent acts as the user swiping it away: a second report follows for
        // the same noti_id with action -1.
        n.deleteIntent.send()
        waitUntil { server.recorded("notificationlistner").size == 2 }
        val dismissed = server.recorded("notificationlistner")[1]
        assertEquals(77, dismissed["noti_id"].asInt)
        assertEquals(-1, dismissed["notification_action"].asInt)

        // A second message: each shown notification opens with its own extras.
        deliver(push(79))
        // Reads the notification_id extra saved in a PendingIntent, 0 when it is absent.
        fun id(p: android.app.PendingIntent) = shadowOf(p).savedIntent.getIntExtra("notification_id", 0)
        // For each notification the dismiss and tap intents carry the same id, so two messages do
        // not share extras.
        notifications.forEach { assertEquals(id(it.deleteIntent), id(it.contentIntent)) }
    }

    @Test
    fun pushWhileSignedOutPostsNothing() {
        // No signIn here: the signed-out service neither posts nor reports the message.
        deliver(push(78))
        idle()
        assertTrue(notifications.isEmpty())
        assertTrue(server.recorded("notificationlistner").isEmpty())
    }

    @Test
    fun newPushTokenIsStoredAndSentOnce() {
        signIn()
        // ACTION_NEW_TOKEN with EXTRA_TOKEN is how a new token reaches the service.
        val token = Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "token-new-1")
        // The server is down: the token is not kept, so the next delivery sends it.
        server.stop()
        deliver(Intent(token))
        idle()
        assertEquals("", app.getStringFromPref(Constants.PUSH_TOKEN))
        // startServer starts a new server from its seed and points Constants.baseUrl at it, so its
        // recorded requests start empty.
        startServer()
        deliver(token)
        waitUntil { server.recorded("updateToken").isNotEmpty() }
        assertEquals("token-new-1", app.getStringFromPref(Constants.PUSH_TOKEN))
        val sent = server.recorded("updateToken").single()
        assertEquals("token-new-1", sent["push_token"].asString)
        // The request carries the signed-in user's id, 101.
        assertEquals(101, sent["user_id"].asInt)
        // Delivering the same token again sends no second updateToken request.
        deliver(Intent(token))
        idle()
        assertEquals(1, server.recorded("updateToken").size)
    }
}
