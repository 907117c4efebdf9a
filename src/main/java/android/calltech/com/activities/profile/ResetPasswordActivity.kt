/*
 * Changes the user's password. Each of the three fields has a watcher that records its text only
 * when it is longer than five characters, then calls updateDoneButton. That method enables the
 * button in black only when all three values qualify, and otherwise disables it in gray. Tapping
 * the button runs changePassword, which checks the network, re-reads the fields and checks them
 * for blanks, a match and a length of at least eight. It then sends the old and new passwords with
 * the device's unique id while a looping animation plays. Success shows a toast and goes back, and
 * failure shows an error dialog.
 */
package android.calltech.com.activities.profile

import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.model.ChangePassword
import android.calltech.com.utilities.Constants
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_change_password.*

import java.util.Locale

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * Each of these holds its field's text only while it is longer than five characters, and ""
     * otherwise.
     */
    var newPassword: String = ""
    var oldPassword: String = ""
    var confirmPassword: String = ""
    override fun onClick(v: View?) {
        when (v!!.id) {
            sa.com.calltechcanteen.R.id.imgBack -> onBackPressed()
            sa.com.calltechcanteen.R.id.btnResetPassword -> changePassword()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        btnResetPassword.setOnClickListener(this)
        imgBack.setOnClickListener(this)
        txtTitle.setText(R.string.change_password)
        // The fields are aligned to START only when the display language name equals one of these
        // three strings. In every other case the layout's gravity stays.
        if (Locale.getDefault().displayLanguage == "English" || Locale.getDefault().displayLanguage == "en" || Locale.getDefault().displayLanguage == "eng") {
            etNewPassword.gravity = Gravity.START
            etoldPassword.gravity = Gravity.START
            etConfirmNewPassword.gravity = Gravity.START

        }
        // The button starts disabled until all three watchers report enough text.
        btnResetPassword.isEnabled = false
        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only text longer than 5 characters is stored in the field; shorter text clears
                // it, so the button follows what the field holds now.
                newPassword = if (s.length > 5) s.toString() else ""
                updateDoneButton()
            }
        })

        etoldPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Uses the same rule as the new-password watcher.
                oldPassword = if (s.length > 5) s.toString() else ""
                updateDoneButton()
            }
        })
        etConfirmNewPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                confirmPassword = if (s.length > 5) s.toString() else ""
                updateDoneButton()
            }
        })
    }

    fun updateDoneButton() {

        // For example, if the old password has 6 characters, the new one 7 and the confirmation 5,
        // the confirmation is stored as "", so the button stays disabled.
        if (newPassword.length > 5 && confirmPassword.length > 5 && oldPassword.length > 5) {
            btnResetPassword.setTextColor(resources.getColor(R.color.black))
            btnResetPassword.isEnabled = true

        } else {
            btnResetPassword.setTextColor(resources.getColor(R.color.gray))
            btnResetPassword.isEnabled = false
        }
    }

    fun changePassword() {
        if (!isNetCheck(this)) {
            return
        }
        // These locals shadow the properties and read the raw field text, so the checks below use
        // what is typed now.
        val newPassword = etNewPassword.text.toString()
        val oldPassword = etoldPassword.text.toString()
        val confirmPassword = etConfirmNewPassword.text.toString()
        // This stops the request whenever the watchers have not enabled the button.
        if (!btnResetPassword.isEnabled) {
            return
        }
        if (oldPassword.isBlank()) {
            showMessage(getString(R.string.check_old_password), getString(R.string.error))
            return
        }
        if (newPassword.isBlank()) {
            showMessage(getString(R.string.chceck_new_password), getString(R.string.error))
            return
        }
        if (confirmPassword.isBlank()) {
            showMessage(getString(R.string.check_confirm_password), getString(R.string.error))
            return
        }
        if (newPassword != confirmPassword) {
            showMessage(getString(R.string.check_mismatch_password), getString(R.string.error))
            return
        }
        // The button enables at six characters, but a six-character new password such as "abc123"
        // still stops here, because eight are needed.
        if (newPassword.length < 8) {
            showMessage(getString(R.string.enter_password_length), getString(R.string.error))
            return
        }
        // The device id from Constants is sent along with both passwords.
        val uniqueId = Constants.getUniqueId(this)!!
        val password = ChangePassword(oldPassword, newPassword, uniqueId)
        animationView.setAnimation(Constants.loader)
        animationView.loop(true)
        animationView.playAnimation()
        animationView.visibility = View.VISIBLE
        // The request runs on the IO scheduler, and the results are handled on the main thread so
        // they can update views.
        disposable = apiServe.ChangePassword(password).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    animationView.visibility = View.GONE
                    // A false status keeps the user on this screen with an error dialog, so they
                    // can try again.
                    if (it.status) {
                        toast(this, R.string.success_reset_password)
                        onBackPressed()
                    } else {
                        showMessage(getString(R.string.fail_reset_password), getString(R.string.error))
                    }
                }, {
                    // Any error hides the animation and shows the common error message.
                    animationView.visibility = View.GONE
                    showMessage(getString(R.string.common_error), getString(R.string.error))
                })
    }


}
