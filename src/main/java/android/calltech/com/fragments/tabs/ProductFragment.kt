/*
 * Lists products from the local database, filtered by a horizontal row of categories.
 * selectedCategory holds the chosen category id, where 0 means all products. refreshProducts reads
 * products for that id, toggles the empty placeholder, and updates the product adapter. It then
 * calls refreshCategory, which rebuilds the category row with a synthetic "All" entry first and
 * marks the selected id. Tapping a category stores its id and calls refreshProducts, so both lists
 * stay in step. onResume starts a server sync, and the screen re-reads the database when the
 * refreshProducts or refreshCategory events fire.
 */
package android.calltech.com.fragments.tabs

import android.calltech.com.R
import android.calltech.com.activities.canteen.ManageCanteenActivity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.products.ProductDetailActivity
import android.calltech.com.adapter.CategoryListAdapter
import android.calltech.com.adapter.ProductListAdapter
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.DataCanteen
import android.calltech.com.viewModel.DataBaseRepository
import android.calltech.com.viewModel.ProductViewModel
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class ProductFragment : Fragment(), View.OnClickListener {
    var categoryListAdapter: CategoryListAdapter? = null
    var productListAdapter: ProductListAdapter? = null
    /**
     * Category id used to filter products; 0 is the sentinel for "All" and matches the synthetic
     * first category item.
     */
    var selectedCategory = 0
    /**
     * Replaced on every refresh with a fresh database read.
     */
    var products: ArrayList<DataCanteen> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventsListners.refreshProducts.observe(
            viewLifecycleOwner
        ) { onOff: Boolean? -> refreshProducts() }
        EventsListners.refreshCategory.observe(
            viewLifecycleOwner
        ) { onOff: Boolean? -> refreshCategory() }
        requireView().findViewById<ImageView>(R.id.btnManageCanteen).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.btnAddProduct).setOnClickListener(this)
        // Fills the screen from the local database at once, before the sync started in onResume
        // returns.
        refreshProducts()
    }

    override fun onResume() {
        super.onResume()
        // This call does not touch the views; the lists change only when one of the observed
        // events fires or a category is tapped.
        ProductViewModel().syncProductsFromServer()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            sa.com.calltechcanteen.R.id.btnAddProduct -> startActivity(
                Intent(
                    context, ProductDetailActivity::class.java
                )
            )
            sa.com.calltechcanteen.R.id.btnManageCanteen -> startActivity(
                Intent(
                    context, ManageCanteenActivity::class.java
                )
            )
        }
    }

    private fun refreshProducts() {
        // For example, selectedCategory 0 reads every product, while 3 reads only products of
        // category 3.
        products = if (selectedCategory == 0) {
            DataBaseRepository().getAllProducts()
        } else {
            DataBaseRepository().getAllProduct(selectedCategory)
        }
        if (products.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.linNoProducts).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rvProducts).visibility = View.GONE
            Glide.with(requireContext())
                .load(R.drawable.no_products)
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().findViewById<ImageView>(R.id.imgNoProducts))
        } else {
            requireView().findViewById<LinearLayout>(R.id.linNoProducts).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rvProducts).visibility = View.VISIBLE
        }
        // The layout manager and adapter are set once per fragment instance; later refreshes only
        // swap the adapter's data.
        if (productListAdapter == null) {
            requireView().findViewById<RecyclerView>(R.id.rvProducts).layoutManager =
                LinearLayoutManager(
                    AppDelegate.instance, RecyclerView.VERTICAL, false
                )
            productListAdapter = ProductListAdapter()
            requireView().findViewById<RecyclerView>(R.id.rvProducts).adapter = productListAdapter
        }
        productListAdapter!!.serverProducts = products
        requireView().findViewById<RecyclerView>(R.id.rvProducts).adapter?.notifyDataSetChanged()
        // Rebuilding the categories after every product refresh keeps the highlighted category
        // equal to selectedCategory.
        refreshCategory()
    }

    private fun refreshCategory() {
        val categories = ArrayList<DataCanteen>()
        // The "All" entry gets id 0, so tapping it sets selectedCategory to 0 and loads every
        // product.
        val allCategoryItem = DataCanteen()
        allCategoryItem.category_name_ar = "الكل"
        allCategoryItem.category_name = "All"
        allCategoryItem.category_id = 0
        categories.add(allCategoryItem)
        // Database categories follow the "All" entry, so the list always has at least one item
        // even if the database has none.
        categories.addAll(DataBaseRepository().getAllCategories())
        if (categoryListAdapter == null) {
            requireView().findViewById<RecyclerView>(R.id.rvCategories).layoutManager =
                LinearLayoutManager(
                    AppDelegate.instance, RecyclerView.HORIZONTAL, false
                )
            categoryListAdapter = CategoryListAdapter(object : CategoryListAdapter.categoryListInterface {
                override fun onCategorySelection(categoryId: Int) {
                    // Only the stored id changes here; refreshProducts reloads the products and,
                    // through refreshCategory, moves the highlight.
                    selectedCategory = categoryId
                    refreshProducts()
                }
            })
            requireView().findViewById<RecyclerView>(R.id.rvCategories).adapter = categoryListAdapter
        }
        // This cast throws if the fragment is hosted by any activity other than HomeActivity.
        categoryListAdapter!!.activity = activity as HomeActivity
        categoryListAdapter!!.selectedCategoryId = selectedCategory
        // The whole list is rebuilt and reassigned each time, then redrawn in full by
        // notifyDataSetChanged.
        categoryListAdapter!!.categories = categories
        requireView().findViewById<RecyclerView>(R.id.rvCategories).adapter?.notifyDataSetChanged()
    }
}
