/*
 * Drives the Products tab, the product detail screen and the picture screen under Robolectric
 * against the server started by ServerTestBase, checking both what the screens show and what the
 * server stored or recorded. Each test signs in, opens HomeActivity on the Products tab through
 * openProducts, then follows each started intent into a real activity with follow, feeding results
 * back by hand where a screen expects one. Lookups such as card, titles and picture read the
 * RecyclerView's current children, so they only see cards that are laid out on the tall h2000dp
 * screen. Requests answer on other threads, so every check that depends on a response goes through
 * waitUntil, which also runs the main looper.
 */
package android.calltech.com

import android.Manifest
import android.app.Activity
import android.calltech.com.activities.home.HomeActivity
import android.calltech.com.activities.products.ProductDetailActivity
import android.calltech.com.activities.products.ProductPicActivity
import android.calltech.com.model.DataCanteen
import android.calltech.com.network.ApiService
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URL
import javax.imageio.ImageIO

/** Products tab and screens, signed in as the seller of canteens 1 and 2 (canteen 1 is current). */
@Config(qualifiers = "h2000dp")
class ProductsTest : ServerTestBase() {

    /**
     * Set by openProducts; a test that builds its own screen without it leaves this unset, so rv,
     * titles and card must not be called there.
     */
    private lateinit var home: HomeActivity

    /** Signs in, opens HomeActivity, taps the Products tab and waits for the synced list. */
    private fun openProducts(cards: Int = 8) {
        // signIn stores the token and the logged-in flag before HomeActivity is built, so the
        // activity starts with a session.
        signIn()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The tab item is looked up inside the BottomNavigationView and clicked, which switches
        // the home screen to the products list.
        home.findViewById<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(R.id.tab_products).performClick()
        // Waiting on the exact count marks the list as past its sync; the default 8 matches the
        // seeded canteen and the empty-state test passes 0. The ?. makes a missing RecyclerView
        // count as not ready instead of throwing.
        waitUntil { home.findViewById<RecyclerView>(R.id.rvProducts)?.childCount == cards }
    }

    private fun rv(id: Int) = home.findViewById<RecyclerView>(id)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Titles in on-screen child order, so comparing with a list also checks the order the adapter
     * gives.
     */
    private fun titles() = rv(R.id.rvProducts).let { r -> (0 until r.childCount).map { text(r.getChildAt(it), R.id.txtTitle) } }
    /**
     * first throws when no laid-out card has that title, which fails the test at the lookup.
     */
    private fun card(name: String) = rv(R.id.rvProducts).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.first { text(it, R.id.txtTitle) == name }
    }

    /** What the card's picture shows once Glide has drawn it: the resource id or the URL loaded. */
    private fun picture(card: View, id: Int = R.id.imgProduct): String {
        val img = card.findViewById<ImageView>(id)
        // Polls until Glide has set a drawable, then reads the request Glide stored on the view.
        waitUntil { img.drawable != null }
        // Glide keeps its request on the view under glide_custom_view_target_tag; its toString
        // includes the model it loaded.
        val request = img.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString()
        // Takes the text between model= and the next comma, so a request string containing
        // model=42, yields 42, which tests compare with a resource id turned to text or with a
        // URL. The !! fails the test if no model part is found.
        return Regex("model=([^,]*),").find(request)!!.groupValues[1]
    }

    /** Follows the intent the last screen started into a created, resumed activity. */
    private fun <T : Activity> follow(from: Activity, cls: Class<T>): Pair<T, Intent> {
        // nextStartedActivity takes the intent off the shadow's queue, so each started intent can
        // be followed once; if nothing was started, the null fails at intent.component.
        val intent = shadowOf(from).nextStartedActivity
        // Checks the target class by name before building, so a wrong screen fails here showing
        // both names.
        assertEquals(cls.name, intent.component!!.className)
        // The activity is built with the same intent so it sees the caller's extras; the intent is
        // returned for tests that check extras or feed a result back.
        return Robolectric.buildActivity(cls, intent).setup().get() to intent
    }

    /**
     * Casts the latest dialog; a dialog of another type fails with a ClassCastException.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun str(id: Int) = app.getString(id)
    private fun field(a: Activity, id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
    private fun fieldText(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

    @Test
    fun listShowsProductsUnderCategoriesAndFilters() {
        openProducts()
        val strip = rv(R.id.rvCategories)
        // The strip starts with All and then the categories in the order the server gives them.
        assertEquals(listOf("All", "Sandwiches", "Drinks", "Snacks"),
            (0 until strip.childCount).map { text(strip.getChildAt(it), R.id.btnCategory) })
        val laban = card("Laban 200 ml")
        // A product with no description shows the lbl_no_description text on its card.
        assertEquals(str(R.string.lbl_no_description), text(laban, R.id.txtDescription))
        assertEquals("1.15", text(laban, R.id.txtPrice))
        assertEquals("120 Calories", text(laban, R.id.tvCalories))
        assertEquals("Units: 100", text(laban, R.id.tvUnits))
        assertEquals("Grilled chicken with lettuce in a brown bun", text(card("Chicken Sandwich"), R.id.txtDescription))
        // Potato Chips has no picture, so Glide loads the placeholder resource; Chicken Sandwich
        // loads the URL the server holds for product 201.
        assertEquals(R.drawable.product_thumbnail.toString(), picture(card("Potato Chips")))
        assertEquals(server.product(201)!!["productImage"].asString, picture(card("Chicken Sandwich")))

        // Child 2 of the strip is Drinks (All, Sandwiches, Drinks, Snacks); waiting for three
        // titles marks the filter as applied.
        strip.getChildAt(2).findViewById<View>(R.id.btnCategory).performClick()
        waitUntil { titles().size == 3 }
        assertEquals(listOf("Orange Juice", "Laban 200 ml", "Soda Can"), titles())
    }

    @Test
    fun canteenWithoutProductsShowsEmptyState() {
        signIn()
        // Deletes all eight seeded products, 201 to 208, through the API before the home screen
        // opens, so its first sync returns none.
        for (id in listOf(201, 202, 203, 204, 205, 206, 207, 208))
            ApiService.create().DeleteProduct(DataCanteen(product_id = id)).blockingFirst()
        // openProducts(0) can return before the sync, since an empty list already has no children;
        // the wait on linNoProducts is what shows the sync arrived.
        openProducts(0)
        waitUntil { home.findViewById<View>(R.id.linNoProducts).visibility == View.VISIBLE }
        assertEquals(View.GONE, home.findViewById<View>(R.id.rvProducts).visibility)
    }

    @Test
    fun addProduct() {
        openProducts()
        home.findViewById<View>(R.id.btnAddProduct).performClick()
        val (detail, _) = follow(home, ProductDetailActivity::class.java)
        assertEquals("", fieldText(detail, R.id.etProductName))
        assertEquals("", fieldText(detail, R.id.etProductPrice))
        // In add mode every field starts empty and the delete row is hidden.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.linDeleteProduct).visibility)

        field(detail, R.id.etProductName, "Mango Juice")
        field(detail, R.id.etProductDesc, "Mango juice 250 ml")
        field(detail, R.id.etProductCalories, "130")
        field(detail, R.id.etProductQuantity, "12")
        field(detail, R.id.etProductPrice, "4")
        detail.findViewById<Spinner>(R.id.spnCategory).setSelection(1) // Drinks
        detail.findViewById<View>(R.id.btnDone).performClick()
        waitUntil { detail.isFinishing }
        assertEquals(str(R.string.product_added_success), ShadowToast.getTextOfLatestToast())
        // 305 is the id the server gives the next new product.
        val saved = server.product(305)!!
        assertEquals("Mango Juice", saved["productName"].asString)
        // Spinner position 1 maps to category id 12 on the server.
        assertEquals(12, saved["categoryId"].asInt)
        // The typed 4 is stored as 4.6, a 15% mark-up: 4 × 1.15 = 4.6, the same rule that gives
        // Laban its 1.15 card price.
        assertEquals(4.6, saved["productPrice"].asDouble, 0.001)
        waitUntil { titles().contains("Mango Juice") }
        assertEquals("4.6", text(card("Mango Juice"), R.id.txtPrice))
    }

    @Test
    fun emptyFieldsAreRefusedEachWithItsMessage() {
        signIn()
        // Built without an intent, the screen opens in add mode; home is never set in this test.
        val detail = Robolectric.buildActivity(ProductDetailActivity::class.java).setup().get()
        val done = detail.findViewById<View>(R.id.btnDone)
        // Each refusal taps Done, checks the dialog's message and dismisses it, so the next
        // getLatestDialog reads a fresh dialog.
        fun refused(message: Int) {
            done.performClick()
            assertEquals(str(message), message())
            dialog().dismiss()
        }
        refused(R.string.error_product_name)
        field(detail, R.id.etProductName, "Mango Juice")
        // Fields are checked in the order name, calories, quantity, price; each one stays refused
        // both empty and at 0 until it holds a positive value.
        refused(R.string.error_product_calories)
        field(detail, R.id.etProductCalories, "0")
        refused(R.string.error_product_calories)
        field(detail, R.id.etProductCalories, "130")
        refused(R.string.error_product_qty)
        field(detail, R.id.etProductQuantity, "0")
        refused(R.string.error_product_qty)
        field(detail, R.id.etProductQuantity, "12")
        refused(R.string.error_product_price)
        field(detail, R.id.etProductPrice, "0")
        refused(R.string.error_product_price)
        // No refusal sent a save request, and the screen stayed open through all of them.
        assertTrue(server.recorded("InsertUpdateProducts").isEmpty())
        assertTrue(!detail.isFinishing)
    }

    @Test
    fun saveThatFailsIsShownAndTheScreenStaysOpen() {
        openProducts()
        card("Cheese Sandwich").findViewById<View>(R.id.cardProduct).performClick()
        val (detail, _) = follow(home, ProductDetailActivity::class.java)
        // Stopping the server after the detail screen has loaded makes the save request fail at
        // the connection.
        server.stop()
        detail.findViewById<View>(R.id.btnDone).performClick()
        // The failure comes back on another thread, so the test waits for a showing dialog before
        // reading it.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(str(R.string.common_error), message())
        assertTrue(!detail.isFinishing)
    }

    @Test
    fun editProduct() {
        openProducts()
        card("Cheese Sandwich").findViewById<View>(R.id.cardProduct).performClick()
        val (detail, intent) = follow(home, ProductDetailActivity::class.java)
        // The card click passes the product id as the product_id extra; 0 is the default if it
        // were missing.
        assertEquals(202, intent.getIntExtra("product_id", 0))
        assertEquals("Cheese Sandwich", fieldText(detail, R.id.etProductName))
        assertEquals("White cheese and cucumber", fieldText(detail, R.id.etProductDesc))
        assertEquals("300", fieldText(detail, R.id.etProductCalories))
        assertEquals("30", fieldText(detail, R.id.etProductQuantity))
        // The price field holds the base price as a Double, 6.0, not the marked-up card price.
        assertEquals("6.0", fieldText(detail, R.id.etProductPrice))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.linDeleteProduct).visibility)

        field(detail, R.id.etProductPrice, "7.5")
        detail.findViewById<View>(R.id.btnDone).performClick()
        waitUntil { detail.isFinishing }
        assertEquals(str(R.string.product_update_success), ShadowToast.getTextOfLatestToast())
        assertEquals(7.5, server.product(202)!!["basePrice"].asDouble, 0.001)
        // Saving a new price keeps the product's existing category, 11.
        assertEquals(11, server.product(202)!!["categoryId"].asInt)
        // The card shows the marked-up price: 7.5 × 1.15 = 8.625, shown as 8.63. The wait covers
        // the list refresh after the screen closes.
        waitUntil { text(card("Cheese Sandwich"), R.id.txtPrice) == "8.63" }
    }

    @Test
    fun pickedPictureIsUploadedWithTheProduct() {
        openProducts()
        card("Potato Chips").findViewById<View>(R.id.cardProduct).performClick()
        val (detail, _) = follow(home, ProductDetailActivity::class.java)
        detail.findViewById<View>(R.id.imgProduct).performClick()
        // peekNextStartedActivityForResult leaves the intent queued, so follow can still take it;
        // the peeked intent is kept to hand the result back to detail at the end.
        val picIntent = shadowOf(detail).peekNextStartedActivityForResult().intent
        val (pic, _) = follow(detail, ProductPicActivity::class.java)
        // The product has no picture yet, so the delete control is hidden.
        assertEquals(View.GONE, pic.findViewById<View>(R.id.imgDelete).visibility)

        // Edit asks for the permissions; the user denies them, and nothing is asked again until
        // Edit is tapped again; then the user grants them.
        pic.findViewById<View>(R.id.txtEdit).performClick()
        // The first Edit tap made one permission request; answering it with every permission
        // denied must not trigger another.
        val denied = shadowOf(pic).lastRequestedPermission
        pic.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions,
            IntArray(denied.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        // assertSame shows that no new request object was recorded after the denial.
        assertSame(denied, shadowOf(pic).lastRequestedPermission)
        pic.findViewById<View>(R.id.txtEdit).performClick()
        val asked = shadowOf(pic).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA), asked.requestedPermissions.toSet())
        // Granting in the shadow app before the callback makes later permission checks see them as
        // granted; an IntArray of zeros is all PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        pic.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size))

        // The picker asks the system for an image; the gallery hands back a content Uri.
        val (picker, pickerIntent) = follow(pic, ImagePickerActivity::class.java)
        // ImagePickerActivity starts the system chooser as soon as it is created, so its next
        // started intent is ACTION_GET_CONTENT.
        val systemPick = shadowOf(picker).nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, systemPick.action)
        // A real 40×30 PNG is encoded in memory so the uploaded bytes can be compared with what
        // the server serves back later.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val content = Uri.parse("content://com.android.providers.media.documents/document/image%3A77")
        // Registers the bytes for that Uri so the picker can open the image through the content
        // resolver.
        shadowOf(app.contentResolver).registerInputStream(content, png.inputStream())
        shadowOf(picker).receiveResult(systemPick, Activity.RESULT_OK, Intent().setData(content))
        assertTrue(picker.isFinishing)
        // Results go back up the chain by hand, system pick to picker to ProductPicActivity to
        // detail, each through the intent that started that screen.
        shadowOf(pic).receiveResult(pickerIntent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertTrue(pic.isFinishing)
        shadowOf(detail).receiveResult(picIntent, shadowOf(pic).resultCode, shadowOf(pic).resultIntent)

        detail.findViewById<View>(R.id.btnDone).performClick()
        waitUntil { detail.isFinishing }
        // The single save request carries the image; the server records its byte count under
        // product_image_bytes.
        assertEquals(png.size, server.recorded("InsertUpdateProducts").single()["product_image_bytes"].asInt)
        val url = server.product(207)!!["productImage"].asString
        // The URL the server now holds serves back exactly the encoded PNG.
        assertTrue(png.contentEquals(URL(url).readBytes()))
    }

    @Test
    fun removePictureShowsPlaceholder() {
        openProducts()
        card("Chicken Sandwich").findViewById<View>(R.id.cardProduct).performClick()
        val (detail, _) = follow(home, ProductDetailActivity::class.java)
        detail.findViewById<View>(R.id.imgProduct).performClick()
        val (pic, _) = follow(detail, ProductPicActivity::class.java)
        val delete = pic.findViewById<View>(R.id.imgDelete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        // The confirmation text is shown as the dialog title, not as its message.
        assertEquals(str(R.string.delete_confirm_message), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { pic.isFinishing }
        assertEquals(View.GONE, delete.visibility)
        // decorView lets picture search the whole picture screen for imgPic.
        assertEquals(R.drawable.product_thumbnail.toString(), picture(pic.window.decorView, R.id.imgPic))
        // Removing the picture leaves an empty productImage on the server rather than removing the
        // field.
        assertEquals("", server.product(201)!!["productImage"].asString)
        // The list card falls back to the placeholder once the list reloads.
        waitUntil { picture(card("Chicken Sandwich")) == R.drawable.product_thumbnail.toString() }
    }

    @Test
    fun deleteProduct() {
        openProducts()
        card("Orange Juice").findViewById<View>(R.id.cardProduct).performClick()
        val (detail, _) = follow(home, ProductDetailActivity::class.java)
        // The delete row is shown only for an existing product, as editProduct checks.
        detail.findViewById<View>(R.id.linDeleteProduct).performClick()
        assertEquals(str(R.string.delete_confirm_message), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { detail.isFinishing }
        // product returns null for a removed id, so the delete of product 204, Orange Juice,
        // reached the server.
        assertNull(server.product(204))
        // 7 is the seeded 8 less the removed product.
        waitUntil { titles().size == 7 }
        assertTrue("Orange Juice" !in titles())
    }
}
