/*
 * Main screen after login: it hosts fragments in one container behind a navigation drawer, keeps
 * the push token and the login state on the server current, and turns NFC card taps into an
 * app-wide event. onCreate starts a product sync, puts MainFragment in the container, uploads a
 * changed push token and, when logged in and online, has the server validate this device. A valid
 * reply refreshes the stored user and may prompt for an app update, and any other non-null reply
 * calls resetDefault. NFC foreground dispatch is switched on in onResume and off in onPause, so
 * tags arrive through onNewIntent only while this screen is in front. cardScanned then posts the
 * tag id as hex to cardScannedForOrder.
 */
package android.calltech.com.activities.home

import android.app.PendingIntent
import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.fragments.MainFragment
import android.calltech.com.helper.EventsListners
import android.calltech.com.helper.NFCDataHelper
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.CheckDevice
import android.calltech.com.model.DeviceInfo
import android.calltech.com.model.TokenModel
import android.calltech.com.model.UserDeviceInfo
import android.calltech.com.model.UserDevices
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.content.IntentFilter
import android.net.Uri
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
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Locale

import kotlinx.android.synthetic.main.activity_home.*

class HomeActivity : BaseActivity() {
    // Assigned the MainFragment in onCreate and never reassigned, because the parameter of
    // changeFragement shadows it; onBackPressed reads it to tell whether MainFragment is still
    // shown.
    lateinit var newFragment: Fragment
    // Stays null on devices without NFC hardware, and is looked up again on every initNFC call.
    var nfcAdapter: NfcAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        ProductViewModel().syncProductsFromServer()

        // setup statusBar color
        changeStatusBarColor(R.color.colorPrimaryDark)

        try {
            // check for push token
            try {
                getToken()
            } catch (e: Exception) {
                Log.i("onCreate", e.message!!)
            }

            // Add the initial MainFragment
            newFragment = MainFragment()
            // replace rather than add, so whatever already sits in fragment_container is swapped
            // out for MainFragment.
            this.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, newFragment).commit()
        } catch (e: Exception) {
            Log.i("onCreate", e.message!!)
        }

        // check exist user who logged in
        isUserValid()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer and does nothing else.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            // MainFragment is only added while it is the fragment in the container, since
            // changeFragement replaces it; in that case the activity finishes, otherwise only the
            // default back handling runs.
            if (newFragment.isAdded) finish()
            super.onBackPressed()
        }
    }

    // Closes the drawer, then swaps in the given fragment with a slide animation; nothing goes on
    // the back stack, so Back does not return to the previous fragment.
    fun changeFragement(newFragment: Fragment){
        drawer_layout.closeDrawer(GravityCompat.START)
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left
            )
            replace(R.id.fragment_container, newFragment).commit()
        }
    }

    private fun getToken() {
        // The token is uploaded only when it differs from the stored one. The pref is written
        // once the server has taken the token, so the same token is not sent again, and one that
        // failed to go up is sent on the next start.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val newToken = task.result
                try {
                    if (AppDelegate.getInstance().getStringFromPref(Constants.PUSH_TOKEN) != newToken) {
                        val model = TokenModel(
                            newToken,
                            DataBaseRepository().getUser().user_id,
                            Constants.getUniqueId(this)
                        )
                        ApiService.create().updateToken(model)
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                                AppDelegate.getInstance().addStringToPref(Constants.PUSH_TOKEN, newToken)
                            }, {

                            })
                    }
                } catch (e: Exception) {
                    // Failures while building or sending the request, such as reading the stored
                    // user, are reported to Crashlytics rather than thrown.
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }
    }


    // region Check valid user helpers
    /**
     *  Check if user who already logged-in still vailded or not using ValidateCanteenDevice
     */
    private fun isUserValid() {
        // Nothing is checked unless the logged-in flag is set, and the check is also skipped when
        // there is no network.
        if (AppDelegate.getInstance().getBoolFromPref(Constants.KEY_IS_LOGGDED_IN)) {
            try {
                if (isNetCheck(this)) {
                    val user = DataBaseRepository().getUser()
                    // Language is "EN" only when the default locale's display name is "English",
                    // "en" or "eng"; a French locale, for example, gives "français" and so is sent
                    // as "AR".
                    val device = CheckDevice(
                        1,
                        null,
                        user.user_id,
                        0,
                        12,
                        Constants.getUniqueId(this),
                        if ((Locale.getDefault().displayLanguage == "English" ||
                                    Locale.getDefault().displayLanguage == "en" ||
                                    Locale.getDefault().displayLanguage == "eng")
                        ) "EN"
                        else "AR",
                        getVersion(),
                        Build.VERSION.SDK_INT.toString(), user.user_unique_id, getDeviceName()
                    )
                    setDisposable(
                        getApiServe().ValidateCanteenDevice(device).subscribeOn(Schedulers.io()).observeOn(
                            AndroidSchedulers.mainThread()
                        ).subscribe({ userDevices: UserDevices? ->
                            if (userDevices == null)
                                return@subscribe
                            // Only a reply that knows the device, asks for no logout and carries a
                            // user counts as valid; any other reply resets the app through
                            // resetDefault.
                            if (userDevices.isDeviceExist && !userDevices.isLogOutNeeded && userDevices.user != null) {
                                if (userDevices.user!!.deviceInfo.is_force_update_required() || userDevices.user!!
                                        .deviceInfo.is_update_required()
                                )
                                    // The dialog does not block this handler, so the user below is
                                    // still stored while the prompt is shown.
                                    askForUpdate(userDevices.user!!.deviceInfo)
                                val fragment =
                                    supportFragmentManager.findFragmentById(R.id.fragment_container)
                                // The container may hold another fragment by now (the drawer),
                                // then mainFragment is null.
                                val mainFragment = fragment as? MainFragment
                                // The reply's user overwrites the stored one, so later reads of
                                // getUser see the server's data.
                                DataBaseRepository().updateUser(userDevices.user!!)
                                // Crash reports are tagged with the user's first name, and with
                                // the unique id as both a key and the user id only when that id is
                                // non-null.
                                FirebaseCrashlytics.getInstance().setCustomKey(
                                    "UserName",
                                    userDevices.user!!.first_name
                                )
                                userDevices.user!!.user_unique_id?.let {
                                    FirebaseCrashlytics.getInstance().setCustomKey(
                                        "UserId",
                                        it
                                    )
                                }
                                userDevices.user!!.user_unique_id?.let {
                                    FirebaseCrashlytics.getInstance()
                                        .setUserId(it)
                                }
                                DataBaseRepository().updateUser(userDevices.user!!)
                            } else
                                resetDefault()
                        }, { throwable: Throwable ->
                            handleExceptions(
                                throwable
                            )
                        })
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }

    // The system-bar-background flag is needed for statusBarColor to take effect; setting light
    // appearance to false keeps the status bar icons light over the given color.
    fun changeStatusBarColor(color: Int) {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = resources.getColor(color)
            WindowInsetsControllerCompat(
                this,
                this.decorView
            ).isAppearanceLightStatusBars =
                false
        }
    }
    //endregion

    //region  Update prompt
    fun askForUpdate(deviceInfo: DeviceInfo) {
        // The dialog cannot be cancelled with Back or an outside tap; the caller shows it when
        // either the forced or the optional update flag is set.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_available))
        // The store version from the server replaces the {{storeVersion}} placeholder in the
        // message.
        builder.setMessage(getString(R.string.update_description).replace("{{storeVersion}}", deviceInfo.store_version))
        builder.setCancelable(false)
        //region ButtonListeners
        builder.setPositiveButton(getString(R.string.update_now)) { d, _ ->
            try {
                val appPackageName = packageName // getPackageName() from Context or Activity object
                try {
                    // The market: link opens the installed store app; when no app can handle it,
                    // the web page for the same package is opened instead.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        // Only an optional update gets a "later" button, so a forced update can be left only
        // through the update button.
        if (!deviceInfo.is_force_update_required()) {
            builder.setNegativeButton(getString(R.string.update_later)) { d, _ -> }
        }
        //endregion

        if (!isFinishing) {
            val alert: AlertDialog = builder.create()
            alert.show()
        }
    }
    //endregion

    //    ---------------------------------------------------------------------------------------------------
    fun initNFC() {
        // The pending intent targets this same activity with SINGLE_TOP, so a scanned tag reaches
        // this instance through onNewIntent instead of starting a new one.
        val pendingIntent:PendingIntent
        // From Android 12 a pending intent must state its mutability; it is mutable so the system
        // can add the tag extras to it.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.S)
        {
            pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE)
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(FLAG_ACTIVITY_SINGLE_TOP), 0)
        }
        // The filter accepts all three NFC discovery actions, so every tag dispatched while this
        // screen is in front comes here.
        val filter = IntentFilter()
        filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED)
        filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
        filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // Dispatch is enabled only when NFC exists and is switched on; since this runs on every
        // resume, turning NFC on in settings takes effect when the user comes back.
        if(nfcAdapter != null) {
            if(nfcAdapter!!.isEnabled) {
                nfcAdapter!!.enableForegroundDispatch(this, pendingIntent, arrayOf(filter),
                    arrayOf<Array<String>>(arrayOf(NfcA::class.java.name, NfcB::class.java.name, NfcF::class.java.name, NfcV::class.java.name, IsoDep::class.java.name, MifareClassic::class.java.name, MifareUltralight::class.java.name, Ndef::class.java.name)))
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Tags caught by foreground dispatch arrive here while the activity is resumed.
        cardScanned(intent)
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch has to be disabled before the activity leaves the foreground;
        // initNFC enables it again in onResume.
        if(nfcAdapter!= null)
            nfcAdapter!!.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()
        initNFC()
    }

    fun cardScanned(intent: Intent?) {
        if (intent == null) return
        // Intents with any other action, such as a plain relaunch, are ignored.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED
            || intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED || intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        ) {
            // The tag's raw id bytes from EXTRA_ID are turned into a hex string, and a null result
            // takes the toast branch below.
            val tag = NFCDataHelper.byteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID))
            if (tag != null) {
                // postValue hands the id to whatever observes cardScannedForOrder, so this
                // activity itself does nothing more with the card.
                EventsListners.cardScannedForOrder.postValue(tag)
            } else {
                Toast.makeText(this, "Cannnot find this card with any students.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Reports a logout to the server with this device's unique id and an empty second field; the
    // result is ignored either way, and any exception, including a null id, is swallowed.
    public fun handleLogOut() {
        try{
            val apiService = ApiService.create()
            val uniqueId: String? = Constants.getUniqueId(this)
            val deviceInfo: UserDeviceInfo = UserDeviceInfo(uniqueId!!, "")

            apiService.recordLogOut(deviceInfo).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // success
            }) {
                // fail
            }
        } catch (e: Exception) {
        }
    }
}
