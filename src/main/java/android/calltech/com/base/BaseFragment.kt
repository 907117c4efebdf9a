/*
 * Base class for the app's fragments, offering shared helpers. These cover a connectivity check
 * that shows a Wi-Fi settings dialog when offline, simple alert dialogs, fragment-transaction
 * extensions, an app-settings launcher, and right-to-left and language checks. It also converts
 * English date names to Arabic. onResume loads the shared preferences and the AppDelegate, so code
 * using appDelegate depends on onResume having run. apiServe is created on first use.
 */
package android.calltech.com.base

import android.app.Activity
import android.calltech.com.R
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import io.reactivex.disposables.Disposable
import java.util.Locale

open class BaseFragment : Fragment() {

    companion object {
        /**
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment BaseFragment.
         */

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BaseFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }


    /**
     * Assigned only in onResume, and only when the context is an Activity; reading it before then
     * throws.
     */
    internal lateinit var appDelegate: AppDelegate
    var disposable: Disposable? = null
    /**
     * Re-read from the Constants.KEY_APP_REFER file on each onResume; it stays null while there is
     * no context.
     */
    private var mSharedPref: SharedPreferences? = null
    var PERMISSION_REQUEST_CODE = 100
    val TAG = "BaseActivity"
    private val defaultValue = ""
    var mActivity = Activity()
    /**
     * Built by ApiService.create() on first access and reused for the fragment's lifetime.
     */
    val apiServe: ApiService by lazy { ApiService.create() }

    /**
     * Returns null when the fragment is detached or its activity is finishing, so callers get null
     * instead of a crash on activity!!.
     */
    protected fun getApp(): AppDelegate? {
        return if (activity != null && !activity!!.isFinishing) {
            activity!!.application as AppDelegate
        } else {
            null
        }
    }

    override fun onResume() {
        super.onResume()
        mSharedPref = context?.getSharedPreferences(Constants.KEY_APP_REFER, Context.MODE_PRIVATE)
        if (context is Activity) {
            appDelegate = (activity!!.application as AppDelegate)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * Returns the same result as isNet, but also shows the offline dialog, so callers can stop
     * early on false.
     */
    fun isNetCheck(context: Context): Boolean {
        val isNet = isNet(context)
        if (!isNet) {
            showNoInternetMessage(context)
        }
        return isNet
    }

    /**
     * getString needs the fragment to be attached. The dialog cannot be dismissed by tapping
     * outside it. The positive button opens Wi-Fi settings; the negative button only closes the
     * dialog.
     */
    fun showNoInternetMessage(context: Context) {
        val dialogBuilder = AlertDialog.Builder(context)

        // set message of alert dialog
        dialogBuilder.setTitle(R.string.net_header)
        dialogBuilder.setMessage(R.string.net_message)

            .setCancelable(false)
            .setPositiveButton(getString(R.string.Go_to_Settings)) { dialog, id ->
                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }

            .setNegativeButton(getString(R.string.cancel)) { dialog, id ->
            }
        // create dialog box
        val alert = dialogBuilder.create()
        // show alert dialog
        alert.show()

    }


    /**
     * Returns true only when an active network exists and reports connected; no active network
     * gives false.
     */
    fun isNet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        if (activeNetwork != null) {
            if (activeNetwork.isConnected) {
                // connected to the internet
                return true
            }
        }
        return false

    }




    /**
     * commit() schedules the transaction rather than running it at once, and it throws if the
     * host's state has already been saved.
     */
    fun FragmentManager.inTransaction(func: FragmentTransaction.() -> FragmentTransaction) {
        beginTransaction().func().commit()
    }

    fun AppCompatActivity.addFragment(fragment: Fragment, frameId: Int) {
        supportFragmentManager.inTransaction { add(frameId, fragment) }
    }

    /**
     * replace removes the fragments currently in frameId before adding the new one.
     */
    fun AppCompatActivity.replaceFragment(fragment: Fragment, frameId: Int) {
        supportFragmentManager.inTransaction { replace(frameId, fragment) }
    }

    /**
     * Opens this app's system details page, built from a "package:" URI, where the user can grant
     * permissions by hand.
     */
    fun launchPermissionSettings(activity: Activity) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }


    fun showMessage(message: String, header: String) {
        // The isAdded guard is needed because requireContext and getString throw when the fragment
        // is detached.
        if (isAdded) {
            val dialogBuilder = AlertDialog.Builder(requireContext())


            // set message of alert dialog
            dialogBuilder.setTitle(header)
            dialogBuilder.setMessage(message)

                .setPositiveButton(getString(android.R.string.ok)) { dialog, id ->
                }


            // create dialog box
            val alert = dialogBuilder.create()
            // show alert dialog
            alert.show()
        }
    }


    /**
     * Requests all collected permissions in one call with PERMISSION_REQUEST_CODE and returns
     * false while that request is pending. Returns true when nothing needs requesting. The result
     * goes to the activity, since the activity is the one passed to ActivityCompat.
     */
    fun checkAndRequestPermissions(): Boolean {
        val requiredPermissions = ArrayList<String>()
        if (requiredPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                requireActivity(),
                requiredPermissions.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
            return false
        }
        return true
    }

    fun Context.toast(message: Int) {
        Toast.makeText(this, resources.getString(message), Toast.LENGTH_SHORT).show()
    }

    fun isRTL(): Boolean {
        return resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }


    /**
     * displayLanguage gives the language name in the default locale's own language, e.g. "English"
     * for en-US, so non-English locales fail the check.
     */
    fun deviceLangIsEn() =
        Locale.getDefault().displayLanguage == "English" || Locale.getDefault().displayLanguage == "en" || Locale.getDefault().displayLanguage == "eng"

    /**
     * Works by plain substring replacement, months first and then weekdays. For example, "Mon, 12
     * Jan" becomes the Arabic weekday, ", 12 ", then the Arabic month, and "Monday" becomes the
     * Arabic name followed by "day". The inserted Arabic text has no Latin letters, so later
     * replacements never match inside it.
     */
    fun convertAr(value: String): String {
        if (deviceLangIsEn()) {
            return value
        } else {
            return value.replace("Jan", "يناير")
                .replace("Feb", "فبراير")
                .replace("Mar", "مارس")
                .replace("Apr", "أبريل")
                .replace("May", "مايو")
                .replace("Jun", "يونيو")
                .replace("Jul", "يوليو")
                .replace("Aug", "أغسطس")
                .replace("Sep", "سبتمبر")
                .replace("Oct", "أكتوبر")
                .replace("Nov", "نوڤمبر")
                .replace("Dec", "ديسمبر")
                .replace("Sun", "الأحد")
                .replace("Mon", "الاثنين")
                .replace("Tue", "الثلاثاء")
                .replace("Wed", "الأربعاء")
                .replace("Thu", "الخميس")
                .replace("Fri", "الجمعة")
                .replace("Sat", "السبت")

        }
    }
}
