/*
 * Shows a student's cart for one cart id, recomputes its totals and limit caption, and lets the
 * user change quantities or go on to payment. onCreate reads the cart and student ids from the
 * extras, loads the customer, subscribes to EventsListners.refreshOrderProducts, and then builds
 * the list. Quantity taps go through the adapter listener to DataBaseRepository().InsertCart. Each
 * refresh event reloads the cart rows through refreshProductItems, which rebuilds products in
 * place and rewrites every total. The customer, totalPrice and dailyLeftLimit properties are
 * shared between the caption, the totals and the payment button.
 */
package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.adapter.CartProductAdapter
import android.calltech.com.adapter.OrderProductAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.DataStudentCart
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : BaseActivity(), View.OnClickListener {

    // Shown list, cleared and refilled in place by refreshProductItems. The adapter holds this
    // same list object, so notifyDataSetChanged is enough to redraw it.
    var products: ArrayList<DataCanteen> = ArrayList()
    var cartProductAdapter: CartProductAdapter? = null
    // cartId stays 0 and studentUniqueId stays empty when the activity has no extras, and
    // loadCustomer is then not called.
    var cartId = 0
    var subTotalPrice = 0.0
    var studentUniqueId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        btnCancel.setOnClickListener(this)
        relCart.setOnClickListener(this)
        val bundle = intent.extras
        if (bundle != null) {
            cartId = bundle.getInt("cart_id")
            // The !! throws if the extras carry no "student_unique_id" string.
            studentUniqueId = bundle.getString("student_unique_id")!!
            loadCustomer()
        }
        // LiveData delivers to this observer only once the activity is started. That is after
        // refreshProducts below has created the adapter that refreshProductItems dereferences.
        EventsListners.refreshOrderProducts.observe(this, Observer {
            refreshProductItems()
        })
        refreshProducts()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnCancel -> {
                onBackPressed()
            }
            R.id.relCart -> {
                // totalPrice is the gross cart total from the last refreshProductItems, so an
                // empty cart, or one with only zero quantities, shows the message instead of
                // opening payment.
                if (totalPrice > 0) {
                    val intent = Intent(this, PaymentActivity::class.java)
                    intent.putExtra("cart_id", cartId)
                    intent.putExtra("student_unique_id", customer!!.student_unique_id)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.one_product_message),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }

    private fun refreshProducts() {
        if (cartProductAdapter == null) {
            rvCartProducts.setLayoutManager(
                LinearLayoutManager(
                    AppDelegate.instance,
                    RecyclerView.VERTICAL,
                    false
                )
            )
            // Created only on the first call; later calls reuse it and just rebind the list.
            cartProductAdapter =
                CartProductAdapter(object : OrderProductAdapter.OrderUpdateListner {
                    override fun onAddOrder(dataCanteen: DataCanteen) {
                        // Result 1 writes the product back with its cart quantity raised by one,
                        // at its product and base price. Results -1 and -2 only show the limit and
                        // stock messages, and any other value does nothing.
                        when (canAddProducts(dataCanteen)) {
                            1 -> {
                                DataBaseRepository().InsertCart(
                                    DataStudentCart(
                                        customer!!.student_unique_id,
                                        dataCanteen.product_id,
                                        dataCanteen.cart_quantity + 1,
                                        dataCanteen.product_price,
                                        dataCanteen.base_price,
                                        cartId,
                                        dataCanteen.product_name!!
                                    ), false

                                )
                            }

                            -1 -> {
                                Toast.makeText(
                                    this@CartActivity,
                                    resources.getString(R.string.limit_exceed_message),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }

                            -2 -> {
                                Toast.makeText(
                                    this@CartActivity,
                                    resources.getString(R.string.no_stock_message),
                                    Toast.LENGTH_LONG
                                )
                                    .show()
                            }
                        }

                    }

                    override fun onRemoveOrder(dataCanteen: DataCanteen) {
                        // Writes the quantity lowered by one, with zero prices and true as the
                        // second argument. A quantity that reaches 0 is left out of products on
                        // the next refresh.
                        DataBaseRepository().InsertCart(
                            DataStudentCart(
                                studentUniqueId,
                                dataCanteen.product_id,
                                dataCanteen.cart_quantity - 1,
                                0.0,
                                0.0,
                                cartId,
                                dataCanteen.product_name!!
                            ), true
                        )

                    }
                })


        }
        // Fills products and the totals first; only then is the adapter attached to the
        // RecyclerView.
        refreshProductItems()
        cartProductAdapter!!.cartProducts = products
        rvCartProducts.setAdapter(cartProductAdapter)
        rvCartProducts.getAdapter()?.notifyDataSetChanged()

    }

    private fun refreshProductItems() {

        // Each cart row is looked up in the product table. Rows at quantity 0 add nothing to the
        // subtotal, since their price is multiplied by 0.
        val dataStudentCart = DataBaseRepository().getCart(studentUniqueId, cartId)
        // Totals are reset here so that repeated refreshes do not accumulate.
        totalPrice = 0.00
        subTotalPrice = 0.00
        products.clear()
        for (studentCart in dataStudentCart) {
            val dataCanteen = DataBaseRepository().getProduct(studentCart.product_id)
            if (studentCart.product_quantity > 0) {
                dataCanteen.cart_quantity = studentCart.product_quantity
                products.add(dataCanteen)
            }
            subTotalPrice += dataCanteen.product_price * studentCart.product_quantity
        }
        cartProductAdapter!!.cartProducts = products
        rvCartProducts.getAdapter()?.notifyDataSetChanged()

        // This first caption uses totalPrice and dailyLeftLimit from before this refresh. The
        // second setText below overwrites it with the recomputed values.
        txtOrderCaption.setText(
            resources.getString(R.string.lbl_limit_caption)
                .replace(
                    "{{DailyLeftLimit}}"
                    , Constants.convertToEnglish(
                        String.format(
                            "%.2f",
                            dailyLeftLimit - totalPrice
                        )
                    ).toString()
                )
                .replace(
                    "{{TotalLeftLimit}}"
                    , Constants.convertToEnglish(
                        String.format(
                            "%.2f",
                            dailyLeftLimit
                        )
                    ).toString()
                )
                .replace(
                    "{{StudentName}}"
                    , customer!!.student_name
                )
        )
        // 15% VAT is taken out of the subtotal and shown separately
        totalVat = subTotalPrice * 15 / 100
        // subTotalPrice enters this step as the gross sum of price times quantity. For a gross of
        // 100.00, VAT is 15.00, the subtotal becomes 85.00 and the total returns to 100.00, so the
        // total equals the gross up to floating-point rounding.
        subTotalPrice -= subTotalPrice * 15 / 100
        totalPrice = subTotalPrice + totalVat
        // Takes the smaller of the customer's daily left limit and balance; for example, 30 and 50
        // give 30.
        dailyLeftLimit =
            if (customer!!.daily_left_limit < customer!!.balance_amount) customer!!.daily_left_limit else customer!!.balance_amount
        // Each amount is formatted to two decimals and passed through Constants.convertToEnglish
        // before the currency label is appended.
        txtOrderSubtotal.setText(Constants.convertToEnglish(String.format("%.2f", subTotalPrice)) + " " + resources.getString(R.string.lbl_sar))
        txtOrderVat.setText(Constants.convertToEnglish(String.format("%.2f", totalVat)) + " " + resources.getString(R.string.lbl_sar))
        txtOrderTotal.setText(Constants.convertToEnglish(String.format("%.2f", totalPrice)) + " " + resources.getString(R.string.lbl_sar))
        txtTotalPrice.setText(Constants.convertToEnglish(String.format("%.2f", totalPrice)) + " " + resources.getString(R.string.lbl_sar))
        // {{DailyLeftLimit}} becomes what remains after this cart; for example, a limit of 30.00
        // and a total of 12.50 give 17.50. {{TotalLeftLimit}} is the limit itself, and
        // {{StudentName}} is the customer's name.
        txtOrderCaption.setText(
            resources.getString(R.string.lbl_limit_caption)
                .replace(
                    "{{DailyLeftLimit}}"
                    , Constants.convertToEnglish(
                        String.format(
                            "%.2f",
                            dailyLeftLimit - totalPrice
                        )
                    ).toString()
                )
                .replace(
                    "{{TotalLeftLimit}}"
                    , Constants.convertToEnglish(
                        String.format(
                            "%.2f",
                            dailyLeftLimit
                        )
                    ).toString()
                )
                .replace(
                    "{{StudentName}}"
                    , customer!!.student_name
                )
        )


    }

    private fun loadCustomer() {
        // The result is stored in the shared customer property, which the refresh, add and payment
        // paths dereference with !!.
        customer = DataBaseRepository().GetCustomer(studentUniqueId)
    }
}
