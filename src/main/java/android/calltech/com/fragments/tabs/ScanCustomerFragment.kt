/*
 * Runs the card-scan screen. It shows a looping NFC animation and a two-step progress area. Step
 * one means waiting for a card and step two means a lookup is running. A scanned card id clears
 * the current customer, switches to step two, and fetches that card's wallet, saving any linked
 * customer in DataBaseRepository. A separate proceedWithOrder event reads that saved customer back
 * and opens either the order screen or the no-balance screen.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.order.NoBalanceActivity
import android.calltech.com.activities.order.OrderActivity
import android.calltech.com.base.BaseFragment
import android.calltech.com.helper.EventsListners
import android.calltech.com.model.StudentDetailRequest
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.lifecycle.Observer

import com.airbnb.lottie.LottieAnimationView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ScanCustomerFragment : BaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_customer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get reference to the NFC animation view
        val nfcAnimationView = requireView().findViewById<LottieAnimationView>(R.id.nfcAnimationView)

        nfcAnimationView.setAnimation("nfc_scan.json") // Load the JSON file from assets folder
        nfcAnimationView.loop(true)
        nfcAnimationView.playAnimation()
        nfcAnimationView.visibility = View.VISIBLE // Ensure the animation is visible initially

        // Start in the waiting state. onResume and both lookup failure paths restore the same pair
        // of visibilities.
        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE


        // Tapping the waiting panel opens canteen management with a bottom-up transition.
        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).setOnClickListener {
            startActivity(Intent(requireActivity(), ManageCanteenActivity::class.java))
            requireActivity().overridePendingTransition(R.anim.bottom_up, R.anim.nothing)
        }

        // For each scanned card id, the previous customer is cleared and step two is shown before
        // the lookup starts, so the lookup only ever fills a freshly emptied customer record.
        EventsListners.cardScannedForOrder.observe(viewLifecycleOwner, Observer { cardId ->
            // Clear the current customer
            (activity as HomeActivity).clearCustomer()

            // Handle card scan event
            requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.VISIBLE


            getWalletDetailByCardId(cardId)
        })

        EventsListners.proceedWithOrder.observe(viewLifecycleOwner, Observer {


            // Reads the customer that getWalletDetailByCardId stored for the last linked card.
            val repo = DataBaseRepository()
            // Retrieve customer from the repository
            val customer = repo.getCustomer()!!

            // With balance 12.5 and limit 5.0, a non-blank card id opens OrderActivity and a blank
            // one starts nothing. With balance 12.5 and limit 0.0, NoBalanceActivity opens with
            // the student's name.
            if (customer.balance_amount != 0.0 && customer.daily_left_limit != 0.0) {
                if (!customer.card_id.isBlank()) {
                    val intent = Intent(requireContext(), OrderActivity::class.java)
                    startActivity(intent)
                }
            } else {
                // Handle the case when balance or daily left limit is zero
                val intent = Intent(requireContext(), NoBalanceActivity::class.java)
                intent.putExtra("student_name", customer.student_name)
                startActivity(intent)
            }
        })

        requireView().findViewById<ImageView>(R.id.btnManageCanteen).setOnClickListener {
            startActivity(Intent(context, ManageCanteenActivity::class.java))
        }
    }

    /**
     * Coming back to this tab resets both the customer and the progress area, so a new card has to
     * be scanned.
     */
    override fun onResume() {
        super.onResume()
        // Clear the current customer
        (activity as HomeActivity).clearCustomer()
        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE
    }

    /**
     * Calls the wallet endpoint on an IO thread and handles the reply on the main thread. The
     * subscription is kept in the inherited disposable field. After a successful insert, step two
     * stays visible.
     */
    private fun getWalletDetailByCardId(cardId: String) {

        val request = StudentDetailRequest(cardId)

        disposable = apiServe.GetWalletDetailByCardId(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    if (response.student_id > 0) {
                        // Handle success response
                        val repo = DataBaseRepository()
                        // The current language flag is passed along with the response when the
                        // customer is stored.
                        repo.InsertCustomer(response, Constants.isLangArabic())
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            resources.getString(R.string.message_card_not_linked),
                            Toast.LENGTH_LONG
                        ).show()
                        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE
                    }
                })
            { error ->
                // The failure is shown and the screen goes back to waiting for a card.
                (requireActivity() as HomeActivity).handleExceptions(error)
                requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep1).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.relProgressViewStep2).visibility = View.GONE
            }
    }
}
