/*
 * Fetches a canteen order's invoice PDF and shows it inside the activity, or opens the invoice
 * address in a browser if that fails. onCreate reads the order id and calls downloadInvoice, which
 * shows the shimmer placeholder and hands off to initDownload for an asynchronous Retrofit call.
 * The response callback streams the body into a cache file and passes it to showPdf, which swaps
 * the placeholder for the PDF view. Any exception, or a transport failure, instead hides the
 * placeholder and launches an ACTION_VIEW intent for the same address.
 */
package android.calltech.com.activities.order

import android.calltech.com.R
import android.calltech.com.base.BaseActivity
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.network.ApiService
import android.calltech.com.utilities.Constants
import android.calltech.com.viewModel.DataBaseRepository
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.facebook.shimmer.ShimmerFrameLayout
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_invoice.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class CanteenInvoiceActivity : BaseActivity(), View.OnClickListener {

    /**
     * Order number placed into the invoice path. It is set from the "orderId" extra, which getInt
     * reads as 0 when the key is absent.
     */
    var orderId: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice)
        btnBack.setOnClickListener(this)
        val bundle = intent.extras
        if (bundle != null) {
            orderId = bundle.getInt("orderId")
            // Nothing is requested when the activity starts without extras, so the screen keeps
            // its layout defaults.
            downloadInvoice()
        }
    }

    fun downloadInvoice() {
        shimmerView.visibility = View.VISIBLE
        pdfView.visibility = View.GONE
        initDownload();
    }



    private fun initDownload() {
        AppDelegate.instance.realm = Realm.getDefaultInstance()
        DataBaseRepository().getUser()
        // Relative path resolved against Constants.baseInvoiceUrl; for orderId 42 it is
        // "canteen/invoices/Order-42.pdf". Both browser fallbacks join the same two strings.
        val orderPdfUrl = "canteen/invoices/Order-$orderId.pdf"
        // The builder has no converter factory, which works here because the call returns a raw
        // ResponseBody.
        val retrofit: Retrofit = Retrofit.Builder().baseUrl(Constants.baseInvoiceUrl).build()
        val service = retrofit.create(ApiService::class.java)
        val responseCall = service.downloadFile(orderPdfUrl)
        responseCall.enqueue(object : Callback<ResponseBody?> {
            // On Android, Retrofit delivers these callbacks on the main thread, so the views can
            // be changed directly.
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                try {
                    val body = response.body()
                    // Retrofit gives a null body for non-2xx responses, so the !! throws and the
                    // catch block below opens the browser instead.
                    val inputStream = body!!.byteStream()
                    val bis: InputStream = BufferedInputStream(inputStream, 1024 * 8)

                    // The name comes from the current time to the second in Locale.US, so its
                    // digits stay ASCII. Two downloads within the same second write the same file,
                    // and FileOutputStream truncates the earlier one.
                    val file = File(
                        cacheDir,
                        SimpleDateFormat(
                            "yyyy_MM_dd_HH_mm_ss",
                            Locale.US
                        ).format(Date()) + ".pdf"
                    )
                    val output = FileOutputStream(file)
                    val data = ByteArray(1024)
                    var count: Int
                    // read returns -1 at end of stream. Otherwise count is the number of bytes
                    // filled, at most 1024. Both streams (and with bis the body) are closed even
                    // when a read or write throws.
                    bis.use { output.use {
                        while (bis.read(data).also { count = it } != -1) {
                            output.write(data, 0, count)
                        }
                    } }
                    shimmerView.visibility = View.GONE
                    showPdf(file)
                } catch (ex: Exception) {
                    // Only this path reports to Crashlytics; onFailure below opens the browser
                    // without recording anything.
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ex.printStackTrace()
                    shimmerView.visibility = View.GONE
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(Constants.baseInvoiceUrl + orderPdfUrl))
                    startActivity(browserIntent)
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                shimmerView.visibility = View.GONE
                val browserIntent = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        Constants.baseInvoiceUrl + orderPdfUrl
                    )
                )
                startActivity(browserIntent)
            }
        })
    }

    fun showPdf(file: File) {
        // The animation is stopped as well as hidden, so it does not keep running while invisible.
        shimmerView.stopShimmer()
        shimmerView.visibility = View.GONE
        pdfView.visibility = View.VISIBLE
        // Renders from page 0 as one vertical scroll, with each page scaled to the view width,
        // double-tap zoom, and no page snapping or fling.
        pdfView.fromFile(file)
            .enableSwipe(true)
            .swipeHorizontal(false)
            .enableDoubletap(true)
            .defaultPage(0)
            .enableAnnotationRendering(false)
            .password(null)
            .scrollHandle(null)
            .enableAntialiasing(true)
            .spacing(0)
            .autoSpacing(false)
            .pageFitPolicy(FitPolicy.WIDTH)
            .fitEachPage(false)
            .pageSnap(false)
            .pageFling(false)
            .nightMode(false)
            .load()
    }

    override fun onClick(v: View?) {
        // Only btnBack is handled, and it closes this screen; other ids do nothing.
        when (v!!.id) {
            R.id.btnBack -> {
                finish()
            }
        }
    }
}
