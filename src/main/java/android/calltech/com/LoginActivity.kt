/*
 * Runs a multi-step sign-in flow inside one activity by swapping fragments in loginContainer and
 * tracking the current step in the string currentFragment. The Done button goes through btnProcess
 * to checkMobile, checkOtp, registerPassword or userLogin, chosen by that string. Each of these
 * builds a request from shared fields (userIdd, mobile, email, otp, password, resendOtp), sends it
 * through apiServe on an io thread and handles the answer on the main thread, picking the next
 * fragment from result.step or result.data.code. A successful login or password registration saves
 * the user and token, sets the logged-in flag, opens HomeActivity and finishes. An SMS receiver
 * registered on the application context fills the OTP fragment when a message with six digits
 * arrives, and registerListeners unregisters before it registers so that only one registration is
 * active at a time.
 */
package android.calltech.com

import android.app.Activity
import android.calltech.com.Broadcast.SMSBroadcastReceiver
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.base.BaseActivity
import android.calltech.com.fragments.signin.EnterEmailFragment
import android.calltech.com.fragments.signin.EnterMobileFragment
import android.calltech.com.fragments.signin.EnterOtpFragment
import android.calltech.com.fragments.signin.EnterPasswordFragment
import android.calltech.com.fragments.signin.RegisterPasswordFragment
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataLogin
import android.calltech.com.model.Login
import android.calltech.com.model.MobileModel
import android.calltech.com.model.OTPModel
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_signin.*
import java.util.regex.Pattern

class LoginActivity : BaseActivity(), View.OnClickListener ,OtpReceivedInterface {

    /**
     * Set from user_id in a successful check-user answer and sent with the OTP, set-password and
     * login requests; it stays 0 until that answer arrives.
     */
    var userIdd: Int = 0
    /**
     * Read from EnterMobileFragment or filled from a phone hint, and passed through
     * Constants.convertToEnglish before each request; checkOtp dereferences it with !!, so it must
     * be set by checkMobile first.
     */
    var mobile: String? = ""
    var password: String? = ""
    /**
     * Last code read from EnterOtpFragment. userLogin calls otp!!.isNotEmpty() when the answer has
     * code 2, so it must not be null at that point; it starts as "".
     */
    var otp: String? = ""
    /**
     * Set to true only by setResendOtp, and nothing in this class sets it back to false. It is
     * sent with every later request, and in checkMobile it forces the OTP step whatever step the
     * server returns.
     */
    var resendOtp: Boolean = false
    /**
     * Login used by the Subscribe_Code result: when that result is RESULT_OK and this is non-null,
     * the user is signed in with it.
     */
    var loginTemp: Login? = null

    /**
     * State key read by btnProcess, checkMobile, checkOtp, setResendOtp and userLogin. Its values
     * are MOBILE, EMAIL, OTP, REGISTER_PASSWORD, PASSWORD, RE_LOGIN and RESEND_OTP, and it starts
     * on the mobile step to match the fragment added in onCreate.
     */
    var currentFragment = "MOBILE_FRAGEMENT"
    /**
     * Filled only from EnterEmailFragment in btnProcess; in every other case it is sent as null.
     */
    var email: String? = null

    /**
     * Keeps the flag of the last checkMobile call, so a resend from the OTP step repeats the same
     * kind of request.
     */
    var mForgotPassword: Boolean = false




    /**
     * Created in onCreate only when Google Play services is available; while it is null,
     * registerListeners and unregisterListeners do nothing.
     */
    var mSmsBroadcastReceiver: SMSBroadcastReceiver? = null
    /**
     * Request codes that onActivityResult compares against to tell the phone-hint result apart
     * from the subscription result.
     */
    var RESOLVE_HINT = 102

    var Subscribe_Code = 103
    var code: Int = 0

    private fun requestHint() {
        if (!isGooglePlayServicesAvailable(this)) {
            return
        }


    }


    /**
     * Starts the Play services SMS retriever, which delivers a matching message as an
     * SMS_RETRIEVED_ACTION broadcast. That is why registerListeners calls this right after it
     * registers the receiver for that action.
     */
    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(this)
        val task = client.startSmsRetriever()
        task.addOnSuccessListener(OnSuccessListener<Void?> {
        })
        task.addOnFailureListener(OnFailureListener {
        })
    }

    /**
     * Handles two request codes. RESOLVE_HINT fills the mobile field from the chosen phone
     * credential. Subscribe_Code finishes the login with loginTemp when the result is OK. Any
     * other code is ignored.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RESOLVE_HINT) {
            if (resultCode == RESULT_OK && data != null) {
                if (isGooglePlayServicesAvailable(this)) {
                    val credential =
                        data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)

                    val fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
                    // The hint is applied only while the mobile step is showing. For example, id
                    // "+966512345678" becomes "966512345678" after the plus is removed and then
                    // "512345678" after the leading 966 is removed.
                    if (fragment is EnterMobileFragment && credential != null) {
                        // Only a leading country code (966 or 91) is taken off.
                        mobile =
                            credential.id.replace("+", "").replaceFirst(Regex("^(966|91)"), "")
                        // An id made of nothing but a country code, such as "+91", becomes "", and
                        // the field is left untouched.
                        if (!mobile.isNullOrEmpty()) {
                            fragment.fillMobile(mobile!!)
                        }
                    }
                }

            }
        } else if (requestCode == Subscribe_Code) {
            if (resultCode == Activity.RESULT_OK) {
                if (loginTemp != null) {
                    userLoginSuccess(loginTemp!!)
                }
            }
        }
    }

    /**
     * Setup order matters. The layout is set first so the synthetic views exist, and the root
     * check runs before any fragment, click listener or receiver is set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        // On a rooted device only the message is shown and onCreate returns, so the screen stays
        // empty and no step can be started.
        if (checkRoot()) {
            showMessage(
                "Device is Rooted",
                getString(R.string.login_error)
            )
            return
        }
        // In right-to-left layouts the Done arrow is swapped for a left-pointing one.
        if (isRTL()) {
            btnDone.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.icon_left_arrow_login
                )
            )
        }
        tvTerms.movementMethod = LinkMovementMethod.getInstance()
        Constants.stripUnderlines(tvTerms)
        // The logged-in flag is cleared each time this screen is created; only fillData sets it
        // back to true.
        AppDelegate.getInstance().addBoolToPref(Constants.KEY_IS_LOGGDED_IN, false)
        btnDone.setOnClickListener(this)
        txtSupport.setOnClickListener(this)

        var fragment: Fragment = EnterMobileFragment()

        // The mobile fragment is the first step, matching the initial value of currentFragment.
        supportFragmentManager.beginTransaction()
            .add(R.id.loginContainer, fragment)
            .commit()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, autofill is turned off for the whole view tree, including the
            // input fields in the fragments.
            window.decorView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        // The receiver is created, registered and the hint requested only when Play services is
        // available.
        if (isGooglePlayServicesAvailable(this)) {
            mSmsBroadcastReceiver = SMSBroadcastReceiver()
            registerListeners()
            requestHint()
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        // The menu key is consumed so that it has no effect on this screen; all other keys go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {

            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Support opens the Intercom messenger as an unidentified user tagged UserType "Parent". Done
     * checks the network first and then moves the current step forward through btnProcess.
     */
    override fun onClick(view: View?) {

        when (view!!.id) {

            R.id.txtSupport -> {
                val attributes = UserAttributes.Builder()
                    .withCustomAttribute("UserType", "Parent")
                    .build()
                Intercom.client().registerUnidentifiedUser()
                Intercom.client().updateUser(attributes)
                Intercom.client().displayMessenger()


            }
            R.id.btnDone -> {
                if (!isNetCheck(this)) {
                    return
                }
                btnProcess()

            }
        }
    }

    fun btnProcess() {


        // These string keys are compared as literals, so their spelling, including "FRAGEMENT",
        // must match every place that assigns currentFragment. "RESEND_OTP" has no branch here,
        // so Done does nothing in that state.
        when (currentFragment) {
            "MOBILE_FRAGEMENT" -> {
                checkMobile(false)
            }
            "EMAIL_FRAGEMENT" -> {
                // The email is read from the email step, and the same check-user request is then
                // sent with that email filled in.
                email = (supportFragmentManager.findFragmentById(R.id.loginContainer) as? EnterEmailFragment)?.getEmail()
                checkMobile(false)
            }
            "OTP_FRAGEMENT" -> {
                // The OTP and RE_LOGIN states both go through checkOtp; for RE_LOGIN it validates
                // the code and then hands off to userLogin instead of calling checkOTP.
                checkOtp(otp)
            }
            "REGISTER_PASSWORD_FRAGEMENT" -> {
                registerPassword()
            }
            "PASSWORD_FRAGEMENT" -> {
                userLogin()
            }
            "RE_LOGIN" -> {
                checkOtp(otp)
            }
        }


    }


    /**
     * Sends the check-user request and moves to the step the server names. With forgotPassword
     * true, or while on the OTP step (a resend), the stored mobile is reused instead of read from
     * the screen, so a blank value is caught only on first entry.
     */
    fun checkMobile(forgotPassword: Boolean) {
        mForgotPassword = forgotPassword
        hideKeyBoard()
        if (!forgotPassword && currentFragment != "OTP_FRAGEMENT") {
            var fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
            if (fragment is EnterMobileFragment) {
                mobile = fragment.getMobile()
            }
            if (mobile.isNullOrBlank()) {
                showMessage(
                    getString(R.string.enter_user_mobile), getString(R.string.error)
                )
                return
            }
        }
        // The loader is shown before the try block; every path that follows hides animationView
        // again, including the early return when there is no network.
        showLoader()
        try {
            if (!isNetCheck(this)) {
                animationView.visibility = View.GONE
                return
            }
            // "AndroidC" is sent as the client type in every request built in this class.
            var mobileModel = MobileModel(
                email,
                Constants.convertToEnglish(mobile),
                forgotPassword,
                resendOtp,
                "AndroidC"
            )
            // Errors from the request itself reach the second lambda and show the new-user
            // message. The catch block below handles only exceptions thrown while building or
            // subscribing.
            setDisposable(
                apiServe.CanteenCheckUserExist(mobileModel).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        animationView.visibility = View.GONE
                        // Error code 101 shows the server's own message in Arabic or English,
                        // depending on the app language, and stays on the current step.
                        if (result.errorCode != null && result.errorCode == 101) {
                            if (isLangArabic()) {
                                showMessage(result.errorMessageAr!!, "")
                            } else showMessage(result.errorMessage!!, "")
                        } else {
                            if (!result.success!!) {
                                showMessage(
                                    getString(R.string.login_error_msg),
                                    getString(R.string.new_user)
                                )
                            } else {
                                // The user id is stored before the step is chosen, because the OTP
                                // and password requests send it.
                                userIdd = result.user_id
                                var fragment: Fragment
                                // Step 2 or any resend goes to the OTP step, step 3 goes to the
                                // password step, and anything else returns to the mobile step. For
                                // example, a resend made while EnterOtpFragment is already showing
                                // only re-arms the SMS listener and keeps the same screen.
                                if (result.step == 2 || resendOtp) {
                                    fragment = EnterOtpFragment()
                                    currentFragment =
                                        "OTP_FRAGEMENT"
                                    var oldFragment =
                                        supportFragmentManager.findFragmentById(R.id.loginContainer)

                                    if (oldFragment is EnterOtpFragment) {
                                        registerListeners()
                                        return@subscribe
                                    }

                                } else if (result.step == 3) {
                                    fragment = EnterPasswordFragment()
                                    currentFragment =
                                        "PASSWORD_FRAGEMENT"
                                } else {
                                    fragment = EnterMobileFragment()
                                    currentFragment =
                                        "MOBILE_FRAGEMENT"
                                }
                                val fragmentTransaction: FragmentTransaction =
                                    supportFragmentManager.beginTransaction()
                                val mBundle = Bundle()
                                mBundle.putString(Constants.KEY_BUNDLE_ID, "")
                                fragmentTransaction.setCustomAnimations(
                                    R.anim.enter_from_right,
                                    R.anim.exit_to_left
                                )
                                // The new step replaces the old one in loginContainer with a slide
                                // animation, and the transaction is not added to the back stack.
                                fragmentTransaction.replace(R.id.loginContainer, fragment)
                                fragmentTransaction.commit()

                            }
                        }

                    }, { error ->
                        showMessage(
                            getString(R.string.login_error_msg),
                            getString(R.string.new_user)
                        )
                        animationView.visibility = View.GONE
                    })
            )

        } catch (ex: Exception) {
            // Exceptions thrown before the request starts are recorded in Crashlytics and shown
            // with the same message as a failed request.
            animationView.visibility = View.GONE
            showMessage(
                getString(R.string.login_error_msg),
                getString(R.string.new_user)
            )
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    /**
     * Switches to the email step. The next Done press reads the email and reruns the check-user
     * request through btnProcess.
     */
    fun navigateToEmail() {
        val fragment = EnterEmailFragment()
        currentFragment =
            "EMAIL_FRAGEMENT"
        val fragmentTransaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        val mBundle = Bundle()
        mBundle.putString(Constants.KEY_BUNDLE_ID, "")
        fragmentTransaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left
        )
        fragmentTransaction.replace(R.id.loginContainer, fragment)
        fragmentTransaction.commit()
    }

    /**
     * Reads the code from the OTP fragment when it is showing, and otherwise uses the stored otp.
     * It then sends checkOTP, except in RE_LOGIN, where the code goes to userLogin instead.
     */
    fun checkOtp(mobileOtp: String?) {
        hideKeyBoard()
        val fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
        if (fragment is EnterOtpFragment) {
            otp = fragment.getOtp()
        }
        // The code goes on only when it is non-blank and not exactly five characters long.
        // "482913" passes, while "" or "12345" shows the OTP error and sends nothing.
        if (!otp.isNullOrBlank() && otp!!.length != 5) {
            if (currentFragment == "RE_LOGIN") {
                userLogin()
                return
            }
        } else {
            showMessage(
                getString(R.string.login_error_otp_msg), getString(R.string.login_error)
            )
            return
        }
        showLoader()

        try {
            if (!isNetCheck(this)) {
                animationView.visibility = View.GONE
                return
            }
            // The mobile field must already be set by checkMobile, or the !! throws and the catch
            // below shows the common error.
            var otpModel = OTPModel(
                userIdd,
                mobile!!,
                Constants.convertToEnglish(otp),
                resendOtp,
                "AndroidC"
            )
            setDisposable(
                apiServe.checkOTP(otpModel).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        animationView.visibility = View.GONE
                        // A rejected code shows the OTP error, clears the entry in the fragment
                        // captured before the request and re-arms the SMS listener, so the next
                        // message can fill it.
                        if (!result.success!!) {
                            showMessage(
                                getString(R.string.login_error_otp_msg),
                                getString(R.string.login_error)
                            )
                            if (fragment is EnterOtpFragment) {
                                fragment.clearOtp()
                                registerListeners()
                            }
                        } else {
                            var fragment: Fragment
                            // Step 4 goes to password registration. Step 2 shows the login error
                            // and stays on the OTP step. Any other step returns to the mobile
                            // step.
                            if (result.step == 4) {
                                fragment = RegisterPasswordFragment()
                                currentFragment =
                                    "REGISTER_PASSWORD_FRAGEMENT"
                            } else if (result.step == 2) {
                                showMessage(
                                    getString(R.string.login_error_msg),
                                    getString(R.string.login_error)
                                )
                                return@subscribe
                            } else {
                                fragment = EnterMobileFragment()
                                currentFragment =
                                    "MOBILE_FRAGEMENT"
                            }
                            val fragmentTransaction: FragmentTransaction =
                                supportFragmentManager.beginTransaction()
                            val mBundle = Bundle()
                            mBundle.putString(Constants.KEY_BUNDLE_ID, "")
                            fragmentTransaction.setCustomAnimations(
                                R.anim.enter_from_right,
                                R.anim.exit_to_left
                            )
                            fragmentTransaction.replace(R.id.loginContainer, fragment)
                            fragmentTransaction.commit()


                        }

                    }, { error ->
                        showMessage(
                            getString(R.string.common_error),
                            getString(R.string.login_error)
                        )
                        animationView.visibility = View.GONE
                    })
            )

        } catch (ex: Exception) {
            animationView.visibility = View.GONE
            FirebaseCrashlytics.getInstance().recordException(ex)
            showMessage(
                getString(R.string.common_error), getString(R.string.login_error)
            )
        }
    }

    /**
     * Validates the new password in order: blank, then shorter than 8 characters, then the
     * mismatch value that RegisterPasswordFragment returns. Only the first failing check is
     * reported; for example, "abc12" shows the length message.
     */
    fun registerPassword() {
        hideKeyBoard()
        var fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
        if (fragment is RegisterPasswordFragment) {
            password = fragment.getPassword()
        }
        if (password.isNullOrBlank()) {
            showMessage(
                getString(R.string.enter_password),
                getString(R.string.login_error)
            )
            return
        } else if (password!!.length < 8) {
            showMessage(
                getString(R.string.enter_password_length),
                getString(R.string.login_error)
            )
            return
        } else if (password.equals(RegisterPasswordFragment.PASSWORD_MISMATCH)) {
            showMessage(
                getString(R.string.login_error_password_mismatch_msg),
                getString(R.string.login_error)
            )
            return
        }
        showLoader()
        try {

            if (!isNetCheck(this)) {
                animationView.visibility = View.GONE
                return
            }
            // The push token stored in preferences is sent with the password, so the server can
            // register this device.
            val pushToken = AppDelegate.getInstance().getStringFromPref(Constants.PUSH_TOKEN)
            // The DataLogin arguments are positional and follow the same order as in userLogin:
            // id, email, mobile, password, token, client type, otp, then the unique device id and
            // resendOtp flag among nulls and false.
            val login = DataLogin(
                userIdd,
                email,
                Constants.convertToEnglish(mobile),
                password,
                pushToken,
                "AndroidC",
                Constants.convertToEnglish(otp),
                    null,
                    null,
                false,
                Constants.getUniqueId(this),
                resendOtp,
                null,
                null,
                null
            )
            setDisposable(
                apiServe.setPassword(login).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        animationView.visibility = View.GONE
                        // Only the exact message "success" signs the user in; any other message
                        // shows the common error and stays on this step.
                        if (result.message == "success") {
                            fillData(result)
                            startActivity(Intent(this, HomeActivity::class.java))
                            overridePendingTransition(R.anim.enter, R.anim.exit)
                            finish()


                        } else {
                            showMessage(
                                getString(R.string.common_error),
                                getString(R.string.login_error)
                            )

                        }
                    }, { error ->
                        showMessage(
                            getString(R.string.common_error),
                            getString(R.string.login_error)
                        )
                        animationView.visibility = View.GONE
                    })
            )

        } catch (ex: Exception) {
            animationView.visibility = View.GONE
            FirebaseCrashlytics.getInstance().recordException(ex)
            showMessage(
                getString(R.string.common_error),
                getString(R.string.login_error)
            )
        }
    }

    /**
     * Marks the flow as a resend, restarts the fragment timer and SMS listener, and then repeats
     * the request that produced the code. From the OTP step it reruns checkMobile with the saved
     * forgot-password flag; otherwise it switches to RESEND_OTP and calls userLogin.
     */
    fun setResendOtp() {
        resendOtp = true
        val fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
        if (fragment is EnterOtpFragment) {
            fragment.setTimmer()
            registerListeners()
        }
        if (currentFragment == "OTP_FRAGEMENT") {
            checkMobile(mForgotPassword)


        } else {
            currentFragment = "RESEND_OTP"
            userLogin()

        }

    }

    /**
     * Sends the login request. In RE_LOGIN and RESEND_OTP the stored password is reused without
     * reading the screen, and the blank check runs only while EnterPasswordFragment is showing.
     */
    private fun userLogin() {
        hideKeyBoard()
        if (currentFragment != "RE_LOGIN" && currentFragment != "RESEND_OTP") {
            var fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
            if (fragment is EnterPasswordFragment) {
                password = fragment.getPassword()
                if (password.isNullOrBlank()) {
                    showMessage(
                        getString(R.string.enter_password),
                        getString(R.string.login_error)
                    )
                    return
                }
            }


        }

        showLoader()
        try {
            if (!isNetCheck(this)) {
                animationView.visibility = View.GONE
                return
            }
            val pushToken = AppDelegate.getInstance().getStringFromPref(Constants.PUSH_TOKEN)
            val login = DataLogin(
                userIdd, email, Constants.convertToEnglish(mobile), password, pushToken,
                "AndroidC", Constants.convertToEnglish(otp), null, null, false,
                Constants.getUniqueId(this), resendOtp, null, null, null
            )
            setDisposable(
                apiServe.CanteenLogin(login).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        animationView.visibility = View.GONE
                        // Error code 101 shows the server message in the app language, and no step
                        // changes.
                        if (result.errorCode != null && result.errorCode == 101) {
                            if (isLangArabic()) showMessage(result.errorMessageAr, "")
                            else showMessage(result.errorMessage, "")
                        } else if (result.message == "success") {
                            // Code 2 means a code is still needed, so the state becomes RE_LOGIN.
                            // Code 0 finishes the login. Any other code with a "success" message
                            // only hides the loader.
                            if (result.data.code == 2) {
                                currentFragment = "RE_LOGIN"
                                val fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
                                // A non-empty otp means a code was already sent and rejected, so
                                // it is cleared and the listener re-armed. An empty one means the
                                // OTP step is opened, unless it is already showing.
                                if (otp!!.isNotEmpty()) {
                                    showMessage(getString(R.string.login_error_otp_msg),getString(R.string.login_error))
                                    if (fragment is EnterOtpFragment) {
                                        otp = fragment.clearOtp()
                                        registerListeners()
                                    }
                                } else {
                                    if (fragment !is EnterOtpFragment) {
                                        val fragment: Fragment
                                        fragment = EnterOtpFragment()
                                        val fragmentTransaction: FragmentTransaction =  supportFragmentManager.beginTransaction()
                                        val mBundle = Bundle()
                                        mBundle.putString(Constants.KEY_BUNDLE_ID, "")
                                        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                                        fragmentTransaction.replace(R.id.loginContainer, fragment)
                                        fragmentTransaction.commit()
                                    }
                                }
                            } else if (result.data.code == 0) {
                                userLoginSuccess(result)
                            }

                        } else {
                            showMessage(
                                getString(R.string.login_error_password_msg),
                                getString(R.string.login_error)
                            )
                        }
                    }, { error ->
                        showMessage(
                            getString(R.string.common_error),
                            getString(R.string.login_error)
                        )
                        animationView.visibility = View.GONE
                    })
            )

        } catch (ex: Exception) {
            animationView.visibility = View.GONE
            FirebaseCrashlytics.getInstance().recordException(ex)
            showMessage(
                getString(R.string.common_error),
                getString(R.string.login_error)
            )
        }
    }

    /**
     * Shared by the login answer and the Subscribe_Code result. finish() removes this screen, so
     * Back from home does not return to sign-in.
     */
    private fun userLoginSuccess(result: Login) {
        fillData(result)
        startActivity(Intent(this, HomeActivity::class.java))
        overridePendingTransition(R.anim.enter, R.anim.exit)
        finish()


    }

    /**
     * Requires result.data to be non-null. It saves the user to the database, then stores the
     * token and sets the logged-in flag before HomeActivity starts.
     */
    private fun fillData(result: Login) {

        DataBaseRepository().updateUser(result.data!!)
        AppDelegate.getInstance()
            .addStringToPref(Constants.KEY_AUTH_TOKEN, result.data!!.token)
        AppDelegate.getInstance().addBoolToPref(Constants.KEY_IS_LOGGDED_IN, true)
        logUser(
            result.data!!.mobile,
            result.data!!.first_name,
            result.data!!.user_unique_id,
            result.data!!.user_email_id
        )
    }

    /**
     * Each non-null value is set as a Crashlytics custom key. Any exception is swallowed so that a
     * logging failure cannot stop the login.
     */
    private fun logUser(mobile: String?, userName: String?, user_unique_id: String?, email: String?) {
        try {
            val mobileNumber = Constants.convertToEnglish(mobile)
            if (mobileNumber != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("UserMobile", mobileNumber)
            }
            if (userName != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("UserName", userName)
            }
            if (user_unique_id != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("UserUniqueId", user_unique_id)
            }
            if (email != null) {
                FirebaseCrashlytics.getInstance().setCustomKey("UserEmail", email)
            }
        } catch (ex: Exception) {

        }
    }

    /**
     * finishAffinity also closes the activities below this one in the task, so Back from sign-in
     * leaves the app.
     */
    override fun onBackPressed() {

        super.onBackPressed()
        finishAffinity()


    }

    /**
     * Starts the looping loader and makes it visible. Callers hide it themselves through
     * animationView.visibility, because there is no matching hide method.
     */
    fun showLoader() {
        animationView.setAnimation(Constants.loader)
        animationView.loop(true)
        animationView.playAnimation()
        animationView.visibility = View.VISIBLE
    }

    /**
     * Unregisters first, so each registration handles one message. The code is filled only while
     * EnterOtpFragment is showing and six digits are found; for example, "Your code is 482913"
     * fills "482913", and "code 12345" fills nothing.
     */
    override fun onOtpReceived(otp: String?) {
        unregisterListeners()
        val fragment = supportFragmentManager.findFragmentById(R.id.loginContainer)
        if(fragment != null) {
            if (otp != null) {
                if (fragment is EnterOtpFragment && otp.extractDigits().length == 6) {
                    fragment.fillOtp(otp.extractDigits())
                }
            }
        }
    }

    override fun onOtpTimeout() {

    }
    /**
     * Unregistering before registering keeps repeated calls (after each rejected code, resend or
     * return to the OTP step) from stacking registrations. The retriever is started only after the
     * receiver is listening.
     */
    fun registerListeners() {
        if (isGooglePlayServicesAvailable(this)) {
            unregisterListeners()

            if (mSmsBroadcastReceiver != null) {
                mSmsBroadcastReceiver!!.setOnOtpListeners(this)

                // register the broadcast receiver with the intent filter object
                val intentFilter = IntentFilter()
                intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)
                applicationContext.registerReceiver(mSmsBroadcastReceiver, intentFilter)

                startSmsRetriever();

            }
        }

    }
    /**
     * Called before each registration, after an OTP is received and in onDestroy.
     */
    fun unregisterListeners() {
        if (mSmsBroadcastReceiver != null) {
            // Registered on the application context, so it is unregistered there; it throws when
            // the receiver is not registered (nothing to do then).
            try {
                applicationContext.unregisterReceiver(mSmsBroadcastReceiver)
            } catch (e: IllegalArgumentException) {
            }

        }
    }

    /**
     * The receiver is held by the application context, which outlives this activity, so it is
     * removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterListeners()
    }

    /**
     * Returns the first run of six consecutive digits, or "" when there is none. For example,
     * "abc1234567" gives "123456" and "12-345" gives "". Any exception is recorded and also gives
     * "".
     */
    private fun String.extractDigits(): String {
        try {
            val pattern = Pattern.compile("(|^)\\d{6}")
            val matcher = pattern.matcher(this)
            while (matcher.find()) {
                return matcher.group(0)
            }
            return ""
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            return ""
        }
    }


}
