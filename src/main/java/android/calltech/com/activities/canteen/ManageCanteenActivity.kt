/*
 * Lists the canteens the seller can work in and, when a row is tapped, records that canteen as the
 * current one in the local database. onResume fetches the list from the server each time the
 * screen returns, builds a new adapter around the reply and hides the progress overlay on both
 * success and failure. Two app-wide LiveData events are observed: refreshProducts redraws the list
 * and hides the spinner, and refreshCanteen starts a product sync from the server.
 */
package android.calltech.com.activities.canteen

import android.calltech.com.R
import android.calltech.com.adapter.ManageCanteenAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.School
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_manage_canteen.*

class ManageCanteenActivity : BaseActivity() {
    // Replaced by the server's list on every fetch; switchCanteen reads its size to decide whether
    // there is anything to switch.
    var canteens = ArrayList<DataCanteen>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_canteen)

        findViewById<TextView>(R.id.toolBarBack).setOnClickListener {
            onBackPressed()
        }

        // Observing with this activity as owner ties both observers to its lifecycle, so they stop
        // receiving events once it is destroyed.
        EventsListners.refreshProducts.observe(this, Observer<Boolean> {
            // This is the only place, besides the single-canteen case in switchCanteen, that hides
            // the spinner shown after a row is tapped.
            rvSchoolsList.adapter?.notifyDataSetChanged()
            rlProgressBar.visibility = View.GONE
        })
        EventsListners.refreshCanteen.observe(this, Observer<Boolean> {
            ProductViewModel().syncProductsFromServer()
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs in onResume rather than onCreate, so the list is reloaded every time the
        // screen comes back to the front.
        GetCanteenToSeller()
    }

    private fun GetCanteenToSeller() {
        try {
            rlProgressBar.visibility = View.VISIBLE
            setDisposable(
                getApiServe().GetCanteenToSeller(School()).subscribeOn(Schedulers.io()).observeOn(
                    AndroidSchedulers.mainThread()
                ).subscribe({
                    // Clearing first empties the old list object that the previous adapter still
                    // holds, and only then does the field point at the reply.
                    canteens.clear()
                    canteens = it
                    DataBaseRepository().getUser()
                    rlProgressBar.visibility = View.GONE
                    rvSchoolsList.layoutManager =
                        LinearLayoutManager(AppDelegate.getInstance(), RecyclerView.VERTICAL, false)
                    rvSchoolsList.hasFixedSize()
                    // A fresh adapter is bound on each fetch, and tapping a row shows the spinner
                    // before switchCanteen runs.
                    rvSchoolsList.adapter = ManageCanteenAdapter(
                        canteens,
                        object : ManageCanteenAdapter.SchoolInterface {
                            override fun updateSchool(canteen: DataCanteen) {
                                rlProgressBar.visibility = View.VISIBLE
                                switchCanteen(canteen)
                            }
                        })
                    rvSchoolsList.adapter?.notifyDataSetChanged()

                }, {
                    // On a failed request only the spinner is hidden, and any list already shown
                    // stays as it was.
                    rlProgressBar.visibility = View.GONE
                })
            )
        } catch (e: Exception) {
        }
    }


    internal fun switchCanteen(canteen: DataCanteen) {
        try {
            // With a single canteen there is nothing to switch to, so no local update is made and
            // the spinner that updateSchool showed is hidden again.
            if (canteens.size == 1) {
                rlProgressBar.visibility = View.GONE
                return
            }
            // A null canteen_name throws here and the catch below swallows it, so no update is
            // made and the spinner stays up.
            DataBaseRepository().updateCanteen(canteen.canteen_id, canteen.canteen_name!!)
        } catch (e: Exception) {
        }
    }
}
