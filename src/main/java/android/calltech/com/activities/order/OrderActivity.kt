package android.calltech.com.activities.order

import android.annotation.SuppressLint
import android.calltech.com.R
import android.calltech.com.adapter.CategoryListAdapter
import android.calltech.com.adapter.OrderProductAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.DataStudentCart
import android.calltech.com.model.StudentProduct
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import de.hdodenhof.circleimageview.CircleImageView

/**
 * # Screen to manage the ordering process.
 * <BR><BR>
 * The main activity contain the complete order process including category selection
 * and filter the products according to it,
 * and make all operations on the category and product list to update the order list in DB.
 */
class OrderActivity : BaseActivity(), View.OnClickListener {
    /**
     * The id of the cart to associate this ordering with cart items.
     */
    var cartId: Int = 0
    /**
     * The adapter of the category list to view it at the top.
     */
    var categoryListAdapter: CategoryListAdapter? = null
    /**
     * The adapter of the products list to view it in the center.
     */
    var orderProductAdapter: OrderProductAdapter? = null
    /**
     * The id of the category selected to view only its products.
     */
    var selectedCategory = 0
    /**
     * The list of all visible available products on the screen.
     */
    var products = arrayListOf<DataCanteen>()
    /**
     * The list of all forbidden products ids as server banned.
     */
    var forbiddenProductsIds: ArrayList<Int> = arrayListOf()

    /**
     * Default activity creation call.
     * <BR>Start when the page finally opened.
     * <BR>Register all components.
     *
     * @param savedInstanceState Last saved instance state of app.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        findViewById<ImageView>(R.id.btnCancel).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.relCart).setOnClickListener(this)
        // Loads the customer first, because the later getCustomer()!! calls in this method and in
        // the refreshes throw if no customer is stored.
        loadCustomer()
        // A fresh random id in 0..100000 for a new order; a recreated screen (turned, say) keeps
        // the id it saved, so its cart rows, read back by student and this id, stay shown.
        cartId = savedInstanceState?.getInt("cart_id") ?: (0..100000).random()
        EventsListners.refreshProducts.observe(this) { this.refreshProducts() }
        EventsListners.refreshCategory.observe(this) { this.refreshCategory() }
        EventsListners.refreshOrderProducts.observe(this) { this.refreshProductItems() }
        // The forbidden list is replaced as a whole, then the products are redrawn so the adapter
        // gets the new ids.
        EventsListners.refreshForbiddenProducts.observe(this) {
            forbiddenProductsIds = it
            refreshProducts()
        }
        // The first draw runs before any forbidden ids arrive, so it uses the empty list.
        refreshProducts()
        val productViewModel = ProductViewModel()
        productViewModel.syncForbiddenProducts(
            StudentProduct(
                0,
                this.getCustomer()!!.student_unique_id,
                this.getCustomer()!!.school_id,
                false
            )
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("cart_id", cartId)
    }

    /**
     * Click event listener to handle user taps on screen UI components.
     *
     * @param v the view clicked by user.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            sa.com.calltechcanteen.R.id.btnCancel -> {
                onBackPressed()
            }
            sa.com.calltechcanteen.R.id.relCart -> {
                // The total is the one computed by the last refreshProductItems() call. The cart
                // opens only when it is above zero.
                if (getTotalPrice() > 0) {
                    val intent = Intent(this, CartActivity::class.java)
                    intent.putExtra("cart_id", cartId)
                    intent.putExtra("student_unique_id", this.getCustomer()!!.student_unique_id)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, resources.getString(R.string.one_product_message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Refresh the product list when ever there is a change.
     * <BR>create a new adapter if not exist
     */
    private fun refreshProducts() {
        if (orderProductAdapter == null) {
            findViewById<RecyclerView>(R.id.rvProducts).layoutManager = GridLayoutManager(this, 2)
            orderProductAdapter = OrderProductAdapter(object :
                OrderProductAdapter.OrderUpdateListner {
                @SuppressLint("StringFormatInvalid")
                override fun onAddOrder(dataCanteen: DataCanteen) {
                    // 1 stores the item with one more unit, -1 and -2 show a message, and any
                    // other result does nothing.
                    when (canAddProducts(dataCanteen)) {
                        -1 -> {
                            Toast.makeText(
                                this@OrderActivity,
                                this@OrderActivity.resources.getString(R.string.limit_exceed_message),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        -2 -> {
                            Toast.makeText(
                                this@OrderActivity,
                                this@OrderActivity.resources.getString(R.string.no_stock_message),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        1 -> {
                            // The quantity stored is the displayed cart_quantity plus one. Removal
                            // stores minus one and passes true instead of false.
                            DataBaseRepository().InsertCart(
                                DataStudentCart(
                                    this@OrderActivity.getCustomer()!!.student_unique_id,
                                    dataCanteen.product_id,
                                    dataCanteen.cart_quantity + 1,
                                    dataCanteen.product_price,
                                    dataCanteen.base_price,
                                    cartId, dataCanteen.product_name!!
                                ), false
                            )
                        }
                    }
                }

                override fun onRemoveOrder(dataCanteen: DataCanteen) {
                    DataBaseRepository().InsertCart(
                        DataStudentCart(
                            this@OrderActivity.getCustomer()!!.student_unique_id,
                            dataCanteen.product_id,
                            dataCanteen.cart_quantity - 1,
                            dataCanteen.product_price,
                            dataCanteen.base_price,
                            cartId, dataCanteen.product_name!!
                        ), true
                    )
                }

            })
            findViewById<RecyclerView>(R.id.rvProducts).adapter = orderProductAdapter
        }
        // This reloads products from the DB and merges cart quantities before the adapter receives
        // the list.
        refreshProductItems()
        orderProductAdapter!!.serverProducts = products
        orderProductAdapter!!.forbiddenProductsIds = forbiddenProductsIds
        findViewById<RecyclerView>(R.id.rvProducts).adapter?.notifyDataSetChanged()
        // Categories are refreshed too, so the highlighted category follows selectedCategory.
        refreshCategory()
    }

    /**
     * Refresh the product list updates.
     */
    @SuppressLint("StringFormatInvalid")
    private fun refreshProductItems() {
        if (getCustomer() != null) {
            val cartItems = DataBaseRepository().getCart(getCustomer()!!.student_unique_id, cartId)

            // Category 0 is the "All" entry added in refreshCategory().
            products = if (selectedCategory == 0) {
                DataBaseRepository().getAllProducts()
            } else {
                DataBaseRepository().getAllProduct(selectedCategory)
            }

            var totalQuantity = 0
            // Products not found in the cart keep the cart_quantity the DB returned.
            for (cartItem in cartItems) {
                for (product in products)
                    if (product.product_id == cartItem.product_id) {
                        product.cart_quantity = cartItem.product_quantity
                    }
                totalQuantity += cartItem.product_quantity
            }
            // Set after the loop, so an empty cart shows 0.
            findViewById<TextView>(R.id.txtQuantity).text = totalQuantity.toString()
            setTotalPrice(0.0)
            setTotalVat(0.0)
            // Prices come from the full product list, not the filtered one, so items outside the
            // selected category still count. first throws if a cart item has no matching product.
            // Example: 2 × 3.50 + 1 × 4.00 = 11.00.
            for (cartItem in cartItems) {
                setTotalPrice(getTotalPrice() + DataBaseRepository().getAllProducts()
                    .first { it.product_id == cartItem.product_id }.product_price * cartItem.product_quantity)

            }
            // 15% of the total, e.g. 11.00 → 1.65.
            setTotalVat((getTotalPrice() * 15) / 100)
            findViewById<TextView>(R.id.txtTotalPrice).text =
                Constants.convertToEnglish(String.format("%.2f", getTotalPrice())) + " " + this.resources.getString(R.string.lbl_sar)

            orderProductAdapter!!.forbiddenProductsIds = forbiddenProductsIds
            orderProductAdapter!!.serverProducts = products
            findViewById<RecyclerView>(R.id.rvProducts).adapter?.notifyDataSetChanged()

            // The usable limit is the lower of the daily left limit and the balance, e.g. limit
            // 20.00 and balance 12.50 give 12.50.
            setDailyLeftLimit(
                if (this.getCustomer()!!.daily_left_limit < this.getCustomer()!!.balance_amount) {
                    this.getCustomer()!!.daily_left_limit
                } else {
                    this.getCustomer()!!.balance_amount
                }
            )

            var text = resources.getString(R.string.lbl_limit_caption)
            // This is the limit still free after the current cart, e.g. 12.50 − 11.00 = 1.50. It
            // turns negative if the cart exceeds the limit.
            text = text.replace(
                "{{DailyLeftLimit}}",
                "${Constants.convertToEnglish(String.format("%.2f", getDailyLeftLimit() - getTotalPrice()))}"
            )
            // This is the limit before the cart is subtracted.
            text = text.replace(
                "{{TotalLeftLimit}}",
                "${Constants.convertToEnglish(String.format("%.2f", getDailyLeftLimit()))}"
            )
            findViewById<TextView>(R.id.txtOrderCaption).text =
                text.replace("{{StudentName}}", getCustomer()!!.student_name)

        }
    }

    /**
     * Refresh the category list if there is a changes and create new adapter if not exist.
     */
    private fun refreshCategory() {
        val categories = arrayListOf<DataCanteen>()
        // A synthetic entry with id 0 comes first, so picking it sets selectedCategory to 0 and
        // shows all products.
        categories.add(
            DataCanteen(
                category_id = 0,
                category_name = "All",
                category_name_ar = "الكل"
            )
        )
        categories.addAll(DataBaseRepository().getAllCategories())
        // The adapter and layout manager are created once. Later calls only push fresh data.
        if (categoryListAdapter == null) {
            findViewById<RecyclerView>(R.id.rvCategories).layoutManager =
                LinearLayoutManager(AppDelegate.getInstance(), LinearLayoutManager.HORIZONTAL, false)
            categoryListAdapter =
                CategoryListAdapter(object : CategoryListAdapter.categoryListInterface {
                    override fun onCategorySelection(categoryId: Int) {
                        selectedCategory = categoryId
                        refreshProducts()
                    }
                })
            findViewById<RecyclerView>(R.id.rvCategories).adapter = categoryListAdapter
        }
        categoryListAdapter!!.activity = this
        categoryListAdapter!!.selectedCategoryId = selectedCategory
        categoryListAdapter!!.categories = categories
        findViewById<RecyclerView>(R.id.rvCategories).adapter?.notifyDataSetChanged()
    }

    /**
     * Fetch the logged student account details and show them.
     */
    @SuppressLint("StringFormatInvalid", "CheckResult")
    private fun loadCustomer() {
        // The customer is read from the local DB. If none is stored, the header keeps its layout
        // text.
        setCustomer(DataBaseRepository().getCustomer())
        if (getCustomer() != null) {
            findViewById<TextView>(R.id.tvStudentName).text = getCustomer()!!.student_full_name
            findViewById<TextView>(R.id.tvStudentLevels).text =
                "${getCustomer()!!.student_level}/ ${getCustomer()!!.grade}/ ${getCustomer()!!.student_section}"
            // The image loads only for a non-null, non-empty address, trimmed of surrounding
            // spaces.
            if (getCustomer()!!.student_profile_image != null && getCustomer()!!.student_profile_image != "") {
                Glide.with(this)
                    .load(getCustomer()!!.student_profile_image!!.trim())
                    .apply(RequestOptions.circleCropTransform())
                    .into(findViewById<CircleImageView>(R.id.imgStudent))
            }
        }
    }

}
