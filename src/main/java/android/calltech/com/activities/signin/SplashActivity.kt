/*
 * Plays a full-screen splash animation and, after a fixed delay, opens Home or Login depending on
 * a stored login flag. If checkRoot() returns true, it only shows a message and schedules nothing.
 * The delayed navigation runs on a main-looper Handler that this activity owns, and onDestroy
 * empties that handler's queue.
 */
package android.calltech.com.activities.signin

import android.calltech.com.LoginActivity
import android.calltech.com.R
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.base.BaseActivity
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.utilities.Constants
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import kotlinx.android.synthetic.main.activity_splash.*

class SplashActivity : BaseActivity() {

    // The delay in milliseconds, converted to Long only where it is passed to postDelayed.
    private val SPLASH_TIME_OUT = 5000
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The rooted branch posts no navigation, so the screen stays on the splash with the
        // message.
        if (checkRoot()) {
            showMessage("Device is Rooted", getString(R.string.login_error))
        } else {
            animationView.setAnimation(Constants.calltechSplash)
            animationView.playAnimation()
            animationView.visibility = View.VISIBLE
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // After 5000 ms the stored login flag picks Home or Login; finish() then removes the
            // splash so Back cannot return to it. Leaving the splash before then (Back) cancels it.
            handler.postDelayed({
                if (AppDelegate.getInstance().getBoolFromPref(Constants.KEY_IS_LOGGDED_IN)) {
                    startActivity(Intent(this, HomeActivity::class.java))
                } else {
                    startActivity(Intent(this, LoginActivity::class.java))
                }
                finish()
            }, SPLASH_TIME_OUT.toLong())
        }
    }

    override fun onDestroy() {
        // A null token matches every pending callback and message on this handler, so this drops
        // the posted navigation runnable.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
