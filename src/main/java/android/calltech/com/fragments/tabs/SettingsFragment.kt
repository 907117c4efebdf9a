/*
 * Runs the settings tab. It fills the header with the stored user's name and mobile, then
 * identifies that user to Intercom. Taps on five views go through one click handler, which opens
 * the wallet, password reset, the policy page, the Intercom messenger, or a logout confirmation.
 * Confirming logout runs HomeActivity's logout, clears preferences, logs out of Intercom and
 * empties the default Realm. The login screen then opens whether or not any of those steps threw.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.LoginActivity
import android.calltech.com.R
import android.calltech.com.Realm.tblCanteen
import android.calltech.com.Realm.tblCart
import android.calltech.com.Realm.tblCategories
import android.calltech.com.Realm.tblCustomer
import android.calltech.com.Realm.tblProducts
import android.calltech.com.Realm.tblUser
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.profile.ResetPasswordActivity
import android.calltech.com.activities.wallet.WalletActivity
import android.calltech.com.base.BaseFragment
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.realm.Realm

/**
 * The fragment itself is the click listener for all five views, and onClick tells them apart by
 * view id.
 */
class SettingsFragment : BaseFragment(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each id registered here needs a matching branch in onClick, because an unmatched id
        // falls through the when and does nothing.
        requireView().findViewById<RelativeLayout>(R.id.relChangePassword).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relPolicy).setOnClickListener(this)
        requireView().findViewById<CardView>(R.id.cardLogOut).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relAccountSales).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.relSupport).setOnClickListener(this)

        // Retrieve the user from the repository
        val repo = DataBaseRepository()
        // One user record feeds both the header text and the Intercom identity below.
        val user = repo.getUser()
        requireView().findViewById<TextView>(R.id.txtUserName).text = user.user_name
        requireView().findViewById<TextView>(R.id.txtMobile).text = user.mobile

        val username = user.user_name
        val mobile = user. mobile
        val id = user.user_id

        val isAppInArabic = Constants.isLangArabic()

        // The language attribute is "ar" when the app is set to Arabic and "en" in every other
        // case.
        var languageCode = "en"

        if (isAppInArabic)
        {
            languageCode = "ar"
        }

        // UserType is fixed to "Canteen" for this screen, and the user id is sent as a string.
        val attributes = UserAttributes.Builder()
            .withName(username)
            .withPhone(mobile)
            .withUserId(id.toString())
            .withCustomAttribute("UserType",   "Canteen")
            .withCustomAttribute("AppLanguage",   languageCode)
            .build()

        // The identity is registered first and the attributes are sent after it, both keyed by the
        // same user id.
        val registration = Registration().withUserId(id.toString())

        Intercom.client().registerIdentifiedUser(registration)

        Intercom.client().updateUser(attributes)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Tapping logout only opens the dialog. Nothing is cleared until the positive button
            // is chosen.
            R.id.cardLogOut -> {
                val title = getString(R.string.titleLogOut)
                val msg = getString(R.string.msgLogOut)

                showLogOutMessage(msg, title)
            }

            R.id.relAccountSales -> {
                val walletIntent = Intent(context, WalletActivity::class.java)
                startActivity(walletIntent)
                requireActivity().overridePendingTransition(R.anim.enter, R.anim.exit)
            }

            R.id.relChangePassword -> {
                val resetPasswordIntent = Intent(context, ResetPasswordActivity::class.java)
                startActivity(resetPasswordIntent)
            }

            R.id.relPolicy -> {
                // Opens the policy page in whichever app handles ACTION_VIEW for this URI.
                val policyIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/docs/tos.html"))
                startActivity(policyIntent)
            }

            R.id.relSupport -> {
                Intercom.client().displayMessenger()
            }
        }
    }

    /**
     * Builds and shows a yes/no dialog with the given title and message. Only the yes button does
     * any work.
     */
    fun showLogOutMessage(message: String, header: String) {

        val builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(header)

        builder.setMessage(message)

        // The steps run in order: activity logout, preferences, Intercom, then Realm. A throw at
        // any step skips the steps after it and goes straight to catch.
        val positiveButtonClick =  { _: DialogInterface, _: Int ->
            try {
                // Call the handleLogOut method in HomeActivity
                (activity as HomeActivity).handleLogOut()



                AppDelegate.getInstance().clearPref()

                Intercom.client().logout()

                // All deletions run in one transaction and take effect together at
                // commitTransaction.
                val realm = Realm.getDefaultInstance()

                // Begin a transaction
                realm.beginTransaction()

                // Delete all stored tables
                realm.delete(tblCanteen::class.java)
                realm.delete(tblUser::class.java)
                realm.delete(tblCategories::class.java)
                realm.delete(tblProducts::class.java)
                realm.delete(tblCustomer::class.java)
                realm.delete(tblCart::class.java)
                // deleteAll also removes object types beyond the six tables listed above.
                realm.deleteAll()

                // Commit the transaction
                realm.commitTransaction()


            } catch (e: Exception) {
                // The exception is recorded and not rethrown, so the finally block still navigates
                // to login.
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                // This block will be executed regardless of whether an exception is thrown or not
                val intent = Intent(context, LoginActivity::class.java)
                startActivity(intent)
                // finishAffinity closes this activity and the ones below it with the same
                // affinity, so Back from login does not return to them.
                requireActivity().finishAffinity()
                requireActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
            }
        }

        // Choosing no does nothing more, because the dialog dismisses itself when a button is
        // pressed.
        val negativeButtonClick = { _: DialogInterface, _: Int ->

        }

        builder.setPositiveButton(getString(android.R.string.yes), positiveButtonClick)
        builder.setNegativeButton(getString(android.R.string.no), negativeButtonClick)

        val alert = builder.create()
        alert.show()


    }
}
