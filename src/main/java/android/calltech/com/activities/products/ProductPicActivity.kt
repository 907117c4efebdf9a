/*
 * Lets the user view, replace or remove a product's picture. On start it reads the "product_id"
 * extra and loads that product from the local repository. It shows the product's image, or a
 * placeholder with the delete button hidden, using Glide with centre-crop and 16-pixel rounded
 * corners. Edit checks storage and camera permissions, then opens the image picker, either at once
 * or after the system permission dialog. The picked file's path goes back to the caller. Delete
 * asks for confirmation, calls the delete API on an IO thread, passes the response to the
 * repository, resets the picture and goes back.
 */
package android.calltech.com.activities.products

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.model.DataCanteen
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.dhaval2404.imagepicker.ImagePicker

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_product_pic.*

class ProductPicActivity : BaseActivity(), View.OnClickListener {

    override fun onClick(v: View?) {
        when (v!!.id) {
            sa.com.calltechcanteen.R.id.txtBack -> finish()
            sa.com.calltechcanteen.R.id.imgDelete -> showRemoveImageAlertMessage()
            // The picker opens here only when requestPermissions finds everything already granted.
            // Otherwise the system dialog is shown, and the picker opens later from
            // onRequestPermissionsResult.
            sa.com.calltechcanteen.R.id.txtEdit -> if (requestPermissions()) {
                selectImage(this)
            }
        }
    }

    // Stays 0 when no usable extra arrives, and deleteProductImage sends whatever value it holds.
    var productId: Int = 0
    var product: DataCanteen? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_pic)
        txtEdit.setOnClickListener(this)
        txtBack.setOnClickListener(this)
        imgDelete.setOnClickListener(this)

        val extras = intent.extras
        // getInt returns 0 for a missing key, so a missing extra and an id of 0 both skip loading
        // and leave the views as the layout defines them.
        if (extras != null && extras.getInt("product_id") > 0) {
            productId = extras.getInt("product_id")
            product = DataBaseRepository().getProduct(productId)
            // A null or empty image string means there is nothing to delete, so the placeholder is
            // shown and the delete button is hidden.
            if (product!!.product_image.isNullOrEmpty()) {
                Glide.with(this).load(R.drawable.product_thumbnail).apply(
                        RequestOptions()
                                .transforms(
                                        CenterCrop(),
                                        RoundedCorners(16))
                ).into(imgPic)

                imgDelete.visibility = View.GONE
            } else {
                // The stored string is trimmed first, so surrounding whitespace never reaches
                // Glide.
                Glide.with(this).load(product?.product_image!!.trim().toString()).apply(
                        RequestOptions()
                                .transforms(
                                        CenterCrop(),
                                        RoundedCorners(16))
                ).into(imgPic)
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any denied permission stops here: Edit asks again on the next tap. The picker opens only
        // when no result is denied, which includes an empty grantResults array.
        for (result in grantResults)
            if (result != PackageManager.PERMISSION_GRANTED) {
                return
            }
        selectImage(this)
    }

    private fun selectImage(context: Context) {
        // The picker crops, compresses with a limit of 1024 and caps the result at 1080 by 1080
        // pixels. Its result comes back through onActivityResult.
        ImagePicker.with(this).crop().compress(1024).maxResultSize(1080, 1080).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves the activity open with nothing changed, and result codes other
        // than OK are also ignored.
        if (resultCode == Activity.RESULT_CANCELED) {
        } else if (resultCode == Activity.RESULT_OK) {
            Log.i("filePath", "onActivityResult")
            // The path comes from the returned Uri. A null path returns early, so the activity
            // does not finish.
            val filePath = data?.data!!.path ?: return
            returnFilePath(filePath)
        }

    }

    // Only the missing permissions are requested. For example, with camera granted and both
    // storage permissions denied, two names are requested and false is returned.
    fun requestPermissions(): Boolean {
        val writeStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val listPermissionsNeeded = ArrayList<String>()
        if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), PERMISSION_REQUEST_CODE)
            return false
        }
        return true
    }

    // The path goes back to the caller as the "filePath" extra.
    @SuppressLint("CheckResult")
    private fun returnFilePath(filePath: String) {
        val intent = Intent()
        intent.putExtra("filePath", filePath)
        // The caller receives RESULT_OK together with the path extra, and finish closes this
        // screen.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun showLoader() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        progressBar.visibility = View.GONE
    }

    private fun showRemoveImageAlertMessage() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.delete_confirm_message))
        val positiveButton = getString(R.string.confirm_Call)
        val negativeButton = getString(R.string.cancel_Call)
        builder.setPositiveButton(positiveButton) { dialogInterface, which ->
            deleteProductImage()
        }
        builder.setNegativeButton(negativeButton) { dialogInterface, which ->
        }
        // Create the AlertDialog object
        val dialog = builder.create()
        // Showing a dialog on an activity that is finishing would attach it to a window that is
        // going away, so it is skipped.
        if (!isFinishing) {
            dialog.show()
        }
    }


    @SuppressLint("CheckResult")
    private fun deleteProductImage() {
        showLoader()
        // The canteen id comes from the stored user and goes into the delete request with
        // productId.
        val canteenId = DataBaseRepository().getUser().canteen_id
        // The request runs on the IO scheduler, and the callbacks run on the main thread so they
        // can touch views. The subscription is kept in disposable.
        disposable = apiServe.DeleteProductImage(DataCanteen(canteen_id = canteenId, product_id = productId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response != null) {
                        // A null response skips the repository update, but the picture is still
                        // reset and the screen still closes.
                        DataBaseRepository().InsertCategories(response)
                    }
                    // The placeholder here uses fitCenter without rounded corners, unlike the one
                    // in onCreate.
                    Glide.with(this).load(R.drawable.product_thumbnail).apply(RequestOptions().fitCenter()).into(imgPic)
                    imgDelete.visibility = View.GONE
                    hideLoader()
                    onBackPressed()


                }, {
                    // On error the loader is hidden and the failure shown. The image and delete
                    // button stay unchanged.
                    hideLoader()
                    handleExceptions(it)
                })
    }
}
