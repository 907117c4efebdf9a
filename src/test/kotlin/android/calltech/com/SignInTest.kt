/*
 * Drives sign-in from the launcher through SplashActivity into LoginActivity and its fragments
 * against the test server, checking what it stores and what it sends. launch runs the splash's 5 s
 * on the main looper and returns the intent it started; startLogin builds LoginActivity from it.
 * The LoginActivity extensions type into fields, tap Done and wait for the fragment shown in
 * loginContainer. OTPs come from the server through pendingOtp and requests are checked through
 * server.recorded; tests that need a second start clear the logged-in flag and call startLogin
 * again.
 */
package android.calltech.com

import android.calltech.com.Broadcast.SMSBroadcastReceiver
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.signin.SplashActivity
import android.calltech.com.fragments.signin.EnterEmailFragment
import android.calltech.com.fragments.signin.EnterOtpFragment
import android.calltech.com.fragments.signin.EnterPasswordFragment
import android.calltech.com.fragments.signin.RegisterPasswordFragment
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import io.intercom.android.sdk.Intercom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class SignInTest : ServerTestBase() {

    /** The launcher intent, the splash's 5 s, and the screen it starts. */
    private fun launch(): Intent {
        // A MAIN intent with the LAUNCHER category, as a home screen launcher sends.
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Moving the clock 5 s lets the splash's delayed start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Null if the splash started nothing in that time.
        return shadowOf(splash).nextStartedActivity
    }

    private fun startLogin(): LoginActivity {
        val next = launch()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // LoginActivity is built with the very intent the splash started.
        return Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
    }

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LoginActivity.done() = findViewById<View>(R.id.btnDone).performClick()
    /**
     * The fragment now in loginContainer; null before one is added.
     */
    private fun LoginActivity.shown() = supportFragmentManager.findFragmentById(R.id.loginContainer)
    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits for the screen of the given class. */
    private fun LoginActivity.waitFor(cls: Class<*>) = waitUntil { cls.isInstance(shown()) && shown()!!.view != null }

    /** Waits for a message dialog, returns its message and closes it. */
    private fun waitForMessage(): String {
        // Polls because server refusals come back on another thread; local refusals are already
        // showing on the first check.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Dismissing after reading means the next wait needs a new showing dialog, not this one.
        return dialog.findViewById<TextView>(android.R.id.message).text.toString().also { dialog.dismiss() }
    }

    private fun LoginActivity.waitForHome() {
        // nextStartedActivity takes intents off the queue, so earlier ones are dropped while this
        // polls for the HomeActivity intent.
        waitUntil { shadowOf(this).nextStartedActivity?.component?.className == HomeActivity::class.java.name }
        // LoginActivity finishes itself when it hands over to HomeActivity.
        assertTrue(isFinishing)
    }

    /** Mobile -> Done: the OTP screen (new user, forgot password) or the password screen. */
    private fun LoginActivity.enterMobile(mobile: String) {
        type(R.id.edtMobile, mobile)
        done()
    }

    /** On the OTP screen: the server's OTP -> Done, the new password twice -> Done, then HomeActivity. */
    private fun LoginActivity.otpThenNewPassword(mobile: String, password: String) {
        // pendingOtp gives the code the server last issued for that mobile.
        type(R.id.edtOtp, server.pendingOtp(mobile))
        done()
        waitFor(RegisterPasswordFragment::class.java)
        type(R.id.edtNewPassword, password)
        type(R.id.edtConfirmPassword, password)
        done()
        waitForHome()
    }

    @Test
    fun backOnTheSplashOpensNothingLater() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back is pressed and the activity torn down before its 5 s pass; the later idle shows the
        // pending start never fires.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun firstSignInSetsPasswordAndNextStartSkipsSignIn() {
        val login = startLogin()
        login.enterMobile("0502220002")
        login.waitFor(EnterOtpFragment::class.java)
        // currentFragment holds the OTP screen's purpose: OTP_FRAGEMENT for a new user here,
        // RE_LOGIN for a known seller on a new device below.
        assertEquals("OTP_FRAGEMENT", login.currentFragment)
        login.otpThenNewPassword("0502220002", "Mona@2025")
        // The new seller gets user id 102 from the server, stored once setPassword answers.
        waitUntil { DataBaseRepository().getUser().user_id == 102 }
        assertEquals("0502220002", DataBaseRepository().getUser().mobile)
        assertTrue(app.getStringFromPref(Constants.KEY_AUTH_TOKEN).isNotEmpty())
        assertTrue(app.getBoolFromPref(Constants.KEY_IS_LOGGDED_IN))
        // With the flag and token stored, the splash goes straight to HomeActivity.
        assertEquals(HomeActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun passwordSignInAsksOtpOnNewDeviceOnly() {
        var login = startLogin()
        login.enterMobile("0501110001")
        login.waitFor(EnterPasswordFragment::class.java)
        login.type(R.id.edtPassword, "Canteen@2024")
        login.done()
        // This installation is not one of the seller's devices: code 2, the OTP screen.
        login.waitFor(EnterOtpFragment::class.java)
        assertEquals("RE_LOGIN", login.currentFragment)
        login.type(R.id.edtOtp, server.pendingOtp("0501110001"))
        login.done()
        login.waitForHome()
        // The first CanteenLogin went out with an empty otp and got code 2; the second carried the
        // OTP.
        assertEquals(listOf(true, false), server.recorded("CanteenLogin").map { it["otp"].asString.isEmpty() })

        // Signed out again, the now known device signs in with the password alone (code 0).
        app.addBoolToPref(Constants.KEY_IS_LOGGDED_IN, false)
        login = startLogin()
        login.enterMobile("0501110001")
        login.waitFor(EnterPasswordFragment::class.java)
        login.type(R.id.edtPassword, "Canteen@2024")
        login.done()
        login.waitForHome()
        assertEquals("", server.recorded("CanteenLogin")[2]["otp"].asString)
    }

    @Test
    fun resendOtpAfterCountdownSendsNewCodeThatWorks() {
        val login = startLogin()
        login.enterMobile("0502220002")
        login.waitFor(EnterOtpFragment::class.java)
        val resend = login.findViewById<TextView>(R.id.txtResendOtp)
        assertEquals(View.GONE, resend.visibility)
        // The countdown starts at 60 s shown as mm:ss; after 30 s of clock it reads 00:30, and at
        // 60 s the timer hides and Resend shows.
        assertEquals("Resend the code in 01:00", login.text(R.id.txtTimer))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("Resend the code in 00:30", login.text(R.id.txtTimer))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(View.VISIBLE, resend.visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.txtTimer).visibility)

        // Offline, a resend sends nothing and leaves no loader behind.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = connectivity.activeNetworkInfo
        // With no active network the resend click must send nothing and leave no loader visible.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        resend.performClick()
        assertEquals(View.GONE, login.findViewById<View>(R.id.animationView).visibility)
        shadowOf(connectivity).setActiveNetworkInfo(online)
        // A further minute with the network back still shows only the first CanteenCheckUserExist,
        // so the offline click queued nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(1, server.recorded("CanteenCheckUserExist").size)

        resend.performClick()
        waitUntil { server.recorded("CanteenCheckUserExist").size == 2 }
        val again = server.recorded("CanteenCheckUserExist")[1]
        // A resend is another CanteenCheckUserExist with resendOtp true; it hides Resend and
        // restarts the timer at 01:00.
        assertTrue(again["resendOtp"].asBoolean)
        assertEquals("0502220002", again["mobile"].asString)
        assertEquals(View.GONE, resend.visibility)
        assertEquals("Resend the code in 01:00", login.text(R.id.txtTimer))
        // The newest OTP is accepted.
        login.type(R.id.edtOtp, server.pendingOtp("0502220002"))
        login.done()
        login.waitFor(RegisterPasswordFragment::class.java)
    }

    @Test
    fun forgotPasswordSetsNewPasswordThatSignsIn() {
        var login = startLogin()
        login.enterMobile("0501110001")
        login.waitFor(EnterPasswordFragment::class.java)
        login.findViewById<View>(R.id.txtForgotPassword).performClick()
        login.waitFor(EnterOtpFragment::class.java)
        // Index 1 is the second CanteenCheckUserExist, sent by the forgot link with forgotPassword
        // true; index 0 was the mobile check.
        assertTrue(server.recorded("CanteenCheckUserExist")[1]["forgotPassword"].asBoolean)
        login.otpThenNewPassword("0501110001", "NewPass#77")

        // Clearing only the flag is enough for the splash to send the next start to LoginActivity.
        app.addBoolToPref(Constants.KEY_IS_LOGGDED_IN, false)
        login = startLogin()
        login.enterMobile("0501110001")
        login.waitFor(EnterPasswordFragment::class.java)
        login.type(R.id.edtPassword, "NewPass#77")
        login.done()
        login.waitForHome()
    }

    @Test
    fun emailTypedIsCarriedByLaterRequests() {
        val login = startLogin()
        login.type(R.id.edtMobile, "0502220002")
        // The mobile typed before switching to email stays with the flow.
        login.findViewById<View>(R.id.txtUseEmail).performClick()
        login.waitFor(EnterEmailFragment::class.java)
        login.type(R.id.edtEmail, "mona@school.example")
        login.done()
        login.waitFor(EnterOtpFragment::class.java)
        login.otpThenNewPassword("0502220002", "Mona@2025")
        val sent = server.recorded("CanteenCheckUserExist") + server.recorded("setPassword")
        // Exactly one check and one setPassword request went out, and both carry the email and the
        // mobile.
        assertEquals(2, sent.size)
        sent.forEach {
            assertEquals("mona@school.example", it["user_email_id"].asString)
            assertEquals("0502220002", it["mobile"].asString)
        }
    }

    @Test
    fun smsRetrieverBroadcastFillsOtp() {
        val login = startLogin()
        login.enterMobile("0502220002")
        login.waitFor(EnterOtpFragment::class.java)
        // No Play services here, so LoginActivity registers no receiver: done as they would be.
        val receiver = SMSBroadcastReceiver()
        // Storing the receiver in mSmsBroadcastReceiver lets the activity find and unregister it
        // once the code is in, as the check below shows.
        login.mSmsBroadcastReceiver = receiver
        receiver.setOnOtpListeners(login)
        app.registerReceiver(receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION))
        val otp = server.pendingOtp("0502220002")
        // The broadcast carries a SUCCESS status and an SMS text holding the code; the receiver
        // passes the code to LoginActivity, which fills edtOtp.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your Calltech code is $otp\nFA+9qCX9VSu"))
        waitUntil { login.text(R.id.edtOtp) == otp }
        // The code in, the receiver is unregistered.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver })
        login.done()
        login.waitFor(RegisterPasswordFragment::class.java)
    }

    @Test
    fun supportOpensMessengerForUnidentifiedUser() {
        val login = startLogin()
        // The count is compared with its value before the tap.
        val opened = Intercom.client().messengerOpenCount
        login.findViewById<View>(R.id.txtSupport).performClick()
        assertEquals(opened + 1, Intercom.client().messengerOpenCount)
        // With no one signed in, the user is registered without a user id and tagged with a
        // UserType custom attribute.
        assertTrue(Intercom.client().isUserRegistered)
        assertEquals(null, Intercom.client().userId)
        assertEquals(mapOf("UserType" to "Parent"), Intercom.client().attributes["custom_attributes"])
    }

    @Test
    fun refusalsShowTheirMessages() {
        var login = startLogin()
        fun refused() = waitForMessage()
        fun msg(id: Int) = login.getString(id)

        // Done with no mobile is refused locally before any request.
        login.done()
        assertEquals(msg(R.string.enter_user_mobile), refused())
        login.enterMobile("0509999999")
        // An unknown mobile gets login_error_msg; the suspended account's message is the server's
        // own text, shown as it comes.
        assertEquals(msg(R.string.login_error_msg), refused())
        login.enterMobile("0503330003")
        assertEquals("Your account has been suspended. Please contact the school administration.", refused())
        // After both refusals the flow stays on the first screen.
        assertTrue(login.shown() !is EnterOtpFragment && login.shown() !is EnterPasswordFragment)

        login.enterMobile("0502220002")
        login.waitFor(EnterOtpFragment::class.java)
        // A wrong code of the same length: each digit plus 1 modulo 10, so 4829 would become 5930.
        val wrong = server.pendingOtp("0502220002").map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        login.type(R.id.edtOtp, wrong)
        login.done()
        assertEquals(msg(R.string.login_error_otp_msg), refused())
        // A refused OTP clears the field.
        assertEquals("", login.text(R.id.edtOtp))
        login.type(R.id.edtOtp, server.pendingOtp("0502220002"))
        login.done()
        login.waitFor(RegisterPasswordFragment::class.java)
        // Short1 has 6 characters and is refused for length before the match is checked.
        login.type(R.id.edtNewPassword, "Short1")
        login.type(R.id.edtConfirmPassword, "Short1")
        login.done()
        assertEquals(msg(R.string.enter_password_length), refused())
        // Both are now long enough but differ, so the mismatch message shows.
        login.type(R.id.edtConfirmPassword, "Short1Other")
        login.type(R.id.edtNewPassword, "Short1Longer")
        login.done()
        assertEquals(msg(R.string.login_error_password_mismatch_msg), refused())
        // None of these refusals sent setPassword.
        assertTrue(server.recorded("setPassword").isEmpty())

        login = startLogin()
        login.enterMobile("0501110001")
        login.waitFor(EnterPasswordFragment::class.java)
        // A wrong password shows the message and keeps the password screen open.
        login.type(R.id.edtPassword, "Canteen@2023")
        login.done()
        assertEquals(msg(R.string.login_error_password_msg), refused())
        assertTrue(login.shown() is EnterPasswordFragment)
    }
}
