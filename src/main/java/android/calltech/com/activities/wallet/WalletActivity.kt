/*
 * Shows the seller and canteen balances that arrive through the shared refreshCanteenWallet
 * observable, and links to canteen management. onCreate subscribes once, bound to this activity's
 * lifecycle. Each onResume asks a new ProductViewModel to fetch the balance and ignores the return
 * value, so the labels change only when refreshCanteenWallet emits.
 */
package android.calltech.com.activities.wallet

import android.calltech.com.R
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import kotlinx.android.synthetic.main.activity_wallet.*

class WalletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        btnBack.setOnClickListener{
            onBackPressed()
        }

        EventsListners.refreshCanteenWallet.observe(this) { response->
            txtSellerBalance.text = response.seller_balance.toString()
            txtCanteenBalance.text = response.canteen_balance.toString()
        }

        btnManageCanteen.setOnClickListener{
            startActivity(Intent(this, ManageCanteenActivity::class.java))
        }


    }

    override fun onResume() {
        super.onResume()
        ProductViewModel().GetCanteenWalletBalance()
    }
}
