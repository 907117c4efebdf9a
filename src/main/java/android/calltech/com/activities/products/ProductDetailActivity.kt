/*
 * Shows a form for creating or editing one product and sends it to the server. The product id read
 * from the launching intent drives the screen: it decides whether fields are prefilled from the
 * local database, whether the delete row shows, and which toast follows a save. Tapping the image
 * opens a picture screen, and the path it returns is kept in filePath and attached as an image
 * part when saving. Save and delete both show a progress overlay, run the network call on the io
 * scheduler, store the response through InsertCategories, and then close the screen with a
 * slide-down transition.
 */
package android.calltech.com.activities.products

import android.calltech.com.R
import android.calltech.com.adapter.CategorySpinnerAdapter
import android.calltech.com.base.BaseActivity
import android.calltech.com.helper.FileHelper
import android.calltech.com.model.DataCanteen
import android.calltech.com.viewModel.DataBaseRepository
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class ProductDetailActivity : BaseActivity(), View.OnClickListener {
    /**
     * Stays null for a new product until insertProduct creates a fresh DataCanteen. For an
     * existing product it holds the record loaded in onCreate, which is edited in place before
     * being serialized.
     */
    var product : DataCanteen?=null
    /**
     * Zero means a new product; it stays zero when the extra is missing or not positive.
     */
    var productId  = 0;
    var categories : ArrayList<DataCanteen> = ArrayList()
    /**
     * Empty until the picture screen returns a path; a non-empty value makes insertProduct attach
     * an image part.
     */
    var filePath :String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products)
        findViewById<TextView>(R.id.btnBack).setOnClickListener(this)

        findViewById<ImageView>(R.id.imgProduct).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.linDeleteProduct).setOnClickListener(this)
        findViewById<View>(R.id.btnDone).setOnClickListener(this)

        var bundle :Bundle? = intent.extras
        // getInt gives 0 for an absent key, so a missing extra and an id of 0 both leave productId
        // at 0.
        if(bundle!=null && bundle.getInt("product_id")>0){
            productId = bundle.getInt("product_id")
        }
        // The lookup runs even for id 0, and the prefill below is skipped when it returns null.
        product = DataBaseRepository().getProduct(productId)

        if(product != null){
            findViewById<EditText>(R.id.etProductName).setText(product!!.product_name)
            findViewById<EditText>(R.id.etProductDesc).setText(product!!.product_description)
            // Calories, stock and price are filled only when positive, leaving zero values as
            // empty fields so the checks in insertProduct catch them.
            if(product!!.product_calories != null && product!!.product_calories!! > 0)
                findViewById<EditText>(R.id.etProductCalories).setText(product!!.product_calories.toString())
            if(product!!.product_stock > 0)
                findViewById<EditText>(R.id.etProductQuantity).setText(product!!.product_stock.toString())
            // The field shows base_price, the same field insertProduct later fills from this
            // input.
            if(product!!.product_price > 0)
                findViewById<EditText>(R.id.etProductPrice).setText(product!!.base_price.toString())

        }
        categories.clear()
        // Spinner positions follow this list's order, and insertProduct maps selectedItemPosition
        // back into it. For example, with category ids [3, 7, 9] and a product in category 7, pos
        // is 1.
        categories = DataBaseRepository().getAllCategories()
        /*
        Creating Category Spinner Adapter object
         */
        val categorySpinnerAdapter = CategorySpinnerAdapter(this,categories)
        findViewById<Spinner>(R.id.spnCategory).adapter = categorySpinnerAdapter

        if(product!= null){
            //Setting Spinner Default Selected Item
            val pos = categories.indexOf(categories.firstOrNull() { it.category_id == product?.category_id })
            findViewById<Spinner>(R.id.spnCategory).setSelection(pos)

            if(product!!.product_image.isNullOrEmpty()){
                Glide.with(this)
                    .load(R.drawable.product_thumbnail)
                    .apply(
                        RequestOptions().transforms(
                            CenterCrop(),
                            RoundedCorners(16)
                        )
                    )
                    .into(findViewById(R.id.imgProduct))
            }else{
                // The stored image string is trimmed before loading, so surrounding whitespace
                // does not reach Glide.
                Glide.with(this)
                    .load(product?.product_image?.trim().toString())
                    .apply(
                        RequestOptions().transforms(
                            CenterCrop(),
                            RoundedCorners(16)
                        )
                    )
                    .into(findViewById(R.id.imgProduct))
            }
        }else{
            findViewById<Spinner>(R.id.spnCategory).setSelection(0)
        }
        // Deleting is offered only for an existing product, since deleteProduct sends productId.
        if(productId == 0){
            findViewById<LinearLayout>(R.id.linDeleteProduct).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.linDeleteProduct).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Save and delete also close the screen through onBackPressed, so they end with this same
        // slide-down exit.
        overridePendingTransition(R.anim.nothing, R.anim.bottom_down)
    }
    override fun onClick(v: View?) {
        // A null view throws here.
        when (v!!.id) {
            R.id.btnBack -> {
                onBackPressed()
            }
            R.id.btnDone -> {
                insertProduct()
            }
            R.id.imgProduct -> {
                val intent = Intent(this, ProductPicActivity::class.java)
                intent.putExtra("product_id", productId)
                // The request code 2000 is the one onActivityResult checks before reading the
                // returned path.
                startActivityForResult(intent, 2000)
            }
            R.id.linDeleteProduct -> {
                showDeleteProductAlertMessage()
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 2000 && resultCode == RESULT_OK){
            // The path is kept for insertProduct. The preview uses fitCenter, unlike the rounded
            // crop used in onCreate.
            filePath = data!!.getStringExtra("filePath")
            Glide.with(this)
                .load(filePath)
                .apply(RequestOptions().fitCenter())
                .into(findViewById(R.id.imgProduct))
            Log.i("filePath",filePath.toString())
        }
    }

    private fun insertProduct(){
        if(product == null){
            product = DataCanteen()
        }

       val productName = findViewById<EditText>(R.id.etProductName).text
       val productDesc = findViewById<EditText>(R.id.etProductDesc).text
       val productCalories = findViewById<EditText>(R.id.etProductCalories).text
       val productQuantity = findViewById<EditText>(R.id.etProductQuantity).text
       val productPrice = findViewById<EditText>(R.id.etProductPrice).text

        // The checks run in order, and the first failure shows its message and returns, so nothing
        // is sent. Price is compared as a number, so "0.00" is rejected just like "0".
        if(productName.isNullOrEmpty()){
            showMessage(resources.getString(R.string.error_product_name),getString(R.string.error))
            return
        }else if(productCalories.isNullOrEmpty() || productCalories.toString().equals("0")){
            showMessage(resources.getString(R.string.error_product_calories),getString(R.string.error))
            return
        }else if(productQuantity.isNullOrEmpty() || productQuantity.toString().equals("0")){
            showMessage(resources.getString(R.string.error_product_qty),getString(R.string.error))
            return
        }else if(productPrice.isNullOrEmpty() || productPrice.toString().toDouble() == 0.0){
            showMessage(resources.getString(R.string.error_product_price),getString(R.string.error))
            return
        }else{
            // Fields are written to product only after every check passes, so a rejected attempt
            // leaves it unchanged.
            product!!.product_name = productName.toString()
            if(!productDesc.isNullOrEmpty())
                // An empty description field keeps whatever description the product already had.
                product!!.product_description = productDesc.toString()
            product!!.product_calories = productCalories.toString().toInt()
            product!!.product_stock = productQuantity.toString().toInt()
            product!!.base_price = productPrice.toString().toDouble()
            // The category comes from the spinner position indexed into categories, which is
            // filled in the same order as the adapter.
            product!!.category_id = categories[findViewById<Spinner>(R.id.spnCategory).selectedItemPosition].category_id
        }

        /*
        Now Creating A MultiPart Builder To Upload Data
         */
        val builder: MultipartBody.Builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)

        /*
        Uploading Product Object Here as a part
         */
        var productJson = Gson().toJson(product)
        // The whole product, including ids loaded from the database, travels as one JSON string in
        // the "product" form field.
        builder.addFormDataPart("product", productJson)

        /*
        Uploading product_image if any selected
         */
        if(!filePath.isNullOrEmpty()){
             var file :File = FileHelper().createFile(filePath!!)
             builder.addFormDataPart(
                 "product_image", "product_image.png", file
                     .asRequestBody("image/*".toMediaTypeOrNull())
             )
        }
        // The overlay stays up until either subscribe callback hides it.
        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.VISIBLE
        setDisposable(
            getApiServe().InsertUpdateProducts(builder.build().parts).subscribeOn(
                Schedulers.io()
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        // The toast depends on productId rather than on whether product was null,
                        // so an id with no local record still reports an update.
                        if(productId>0){
                            Toast.makeText(this,resources.getString(R.string.product_update_success),Toast.LENGTH_LONG).show()
                        }else{
                            Toast.makeText(this,resources.getString(R.string.product_added_success),Toast.LENGTH_LONG).show()
                        }

                        /*
                        Updating Categories response
                         */
                        // The response is stored as category data in the local database.
                        DataBaseRepository().InsertCategories(it)
                        // The overlay is hidden before closing, which runs the slide-down exit and
                        // finishes the screen.
                        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.GONE
                        onBackPressed()
                    },
                    {
                        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.GONE
                        // On failure the overlay is hidden and the failure shown; the screen stays
                        // open with what was typed, so Done can be tapped again.
                        handleExceptions(it)
                    }
                )
        )
    }



    private fun showDeleteProductAlertMessage() {
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.delete_confirm_message))
        val yes: String = getString(R.string.confirm_Call)
        val no: String = getString(R.string.cancel_Call)
        builder.setPositiveButton(yes,
            DialogInterface.OnClickListener { dialogInterface, i ->
                deleteProduct()
            })
        builder.setNegativeButton(no,
            DialogInterface.OnClickListener { dialogInterface, i -> })
        val alertDialog = builder.create()
        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing) alertDialog.show()
    }

    private fun deleteProduct() {
        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.VISIBLE
        setDisposable(
            getApiServe().DeleteProduct(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id, product_id = productId))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        // As after a save, the response is stored locally through InsertCategories
                        // before the screen closes.
                        DataBaseRepository().InsertCategories(it)
                        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.GONE
                        onBackPressed()
                    },
                    {
                        // On failure the screen stays open, so delete can be retried from the
                        // dialog.
                        findViewById<RelativeLayout>(R.id.relProgressView).visibility = View.GONE
                        handleExceptions(it)
                    }
                )
        )
    }
}
