package android.calltech.com

import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataLogin
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.CanteenServer

/** Each test gets the stand-in server, fresh from its seed, on a free local port. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTestBase {
    lateinit var server: CanteenServer
    val app: AppDelegate get() = AppDelegate.instance

    @Before
    fun startServer() {
        server = CanteenServer.start(0)
        Constants.baseUrl = server.baseUrl()
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until the condition holds, as requests answer on other threads. */
    fun waitUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Signs the seller in through the server and stores the session as LoginActivity does. */
    fun signIn(mobile: String = "0501110001", password: String = "Canteen@2024") {
        fun login(otp: String) = ApiService.create().CanteenLogin(
            DataLogin(0, null, mobile, password, "", "AndroidC", otp, null, null, false,
                Constants.getUniqueId(app), false, null, null, null)
        ).blockingFirst()
        var result = login("")
        if (result.data.code == 2) result = login(server.pendingOtp(mobile))
        DataBaseRepository().updateUser(result.data)
        app.addStringToPref(Constants.KEY_AUTH_TOKEN, result.data.token)
        app.addBoolToPref(Constants.KEY_IS_LOGGDED_IN, true)
    }
}
