/*
 * Copies canteen data between Realm tables (products, categories, customer, cart, user, canteen)
 * and plain model objects. Read methods query the realm held by AppDelegate on the calling thread
 * and copy each row into a new DataCanteen, DataStudentOrder, DataStudentCart or DataUser, so
 * callers never hold live rows. Write methods first set that shared realm to
 * Realm.getDefaultInstance() and then run executeTransactionAsync; success is announced through
 * postValue on EventsListners fields. InsertCategories clears categories and, once its write
 * commits, calls InsertProducts to clear and reload products from the same response. InsertCart's
 * success callback then calls getCart, deleteCartItem and updateProductQty, so stock changes only
 * after the cart write has committed.
 */
package android.calltech.com.viewModel

import android.calltech.com.Realm.tblCanteen
import android.calltech.com.Realm.tblCart
import android.calltech.com.Realm.tblCategories
import android.calltech.com.Realm.tblCustomer
import android.calltech.com.Realm.tblProducts
import android.calltech.com.Realm.tblUser
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.Data
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.DataStudentCart
import android.calltech.com.model.DataStudentOrder
import android.calltech.com.model.DataUser
import android.calltech.com.model.ResponseCategories
import android.calltech.com.model.User
import android.util.Log

import io.realm.Realm

import java.util.ArrayList

/**
 * Holds no state of its own: every method goes through AppDelegate.getInstance().realm, so a read
 * uses whichever instance the most recent write method stored there.
 */
class DataBaseRepository {

  /**
   * Returns one DataCanteen per tblProducts row, copying the canteen, category and product fields;
   * an empty table gives an empty list.
   */
  fun getAllProducts(): ArrayList<DataCanteen> {
    // The query runs synchronously on the shared instance, so Realm requires it to be called on
    // the thread that instance belongs to.
    val productsList = AppDelegate.getInstance().realm.where(tblProducts::class.java).findAll()
    val dataRepoProductsList: ArrayList<DataCanteen> = ArrayList()

    for (product in productsList) {
      val dataProduct = DataCanteen()

      dataProduct.canteen_id = product.canteen_id
      dataProduct.category_id = product.category_id
      dataProduct.category_name = product.category_name
      dataProduct.category_name_ar = product.category_name_ar
      dataProduct.product_name = product.product_name
      dataProduct.product_id = product.product_id
      dataProduct.product_description = product.product_description
      dataProduct.product_price = product.product_price
      dataProduct.base_price = product.base_price
      dataProduct.product_stock = product.product_stock
      dataProduct.product_calories = product.product_calories
      dataProduct.product_code = product.product_code
      dataProduct.product_color = product.product_color
      dataProduct.product_image = product.product_image

      dataRepoProductsList.add(dataProduct)
    }

    return dataRepoProductsList
  }
  /**
   * Categories reuse DataCanteen, but only category_id and the two names are set; every other
   * field keeps the DataCanteen default.
   */
  fun getAllCategories(): ArrayList<DataCanteen> {

    val categories = AppDelegate.getInstance().realm.where(tblCategories::class.java).findAll()
    val dataRepoCategoriesList: ArrayList<DataCanteen> = ArrayList()

    for (category in categories) {
      val dataCategory = DataCanteen()

      dataCategory.category_id = category.category_id
      dataCategory.category_name = category.category_name
      dataCategory.category_name_ar = category.category_name_ar

      dataRepoCategoriesList.add(dataCategory)
    }

    return dataRepoCategoriesList
  }
  /**
   * Same field mapping as getAllProducts, limited to rows whose category_id matches; an unknown id
   * yields an empty list.
   */
  fun getAllProduct(categoryId : Int) : ArrayList<DataCanteen> {

    val products = AppDelegate.getInstance().realm.where(tblProducts::class.java).equalTo("category_id",categoryId).findAll()
    val dataRepoProductsList: ArrayList<DataCanteen> = ArrayList()

    for (product in products) {
      val dataProducts = DataCanteen()

      dataProducts.canteen_id = product.canteen_id
      dataProducts.category_id = product.category_id
      dataProducts.category_name = product.category_name
      dataProducts.category_name_ar = product.category_name_ar
      dataProducts.product_name = product.product_name
      dataProducts.product_id = product.product_id
      dataProducts.product_description = product.product_description
      dataProducts.product_price = product.product_price
      dataProducts.base_price = product.base_price
      dataProducts.product_stock = product.product_stock
      dataProducts.product_calories = product.product_calories
      dataProducts.product_code = product.product_code
      dataProducts.product_color = product.product_color
      dataProducts.product_image = product.product_image

      dataRepoProductsList.add(dataProducts)
    }

    return dataRepoProductsList
  }

  /**
   * A missing product_id does not give null: it returns a blank DataCanteen with default fields,
   * so callers must inspect the fields to detect a miss.
   */
  fun getProduct(productId: Int) : DataCanteen {

    val productRepo = AppDelegate.getInstance().realm.where(tblProducts::class.java).equalTo("product_id",productId).findFirst()
    val product = DataCanteen()

    if (productRepo != null){
      product.canteen_id = productRepo.canteen_id
      product.category_id = productRepo.category_id
      product.category_name = productRepo.category_name
      product.category_name_ar = productRepo.category_name_ar
      product.product_name = productRepo.product_name
      product.product_id = productRepo.product_id
      product.product_description = productRepo.product_description
      product.product_price = productRepo.product_price
      product.base_price = productRepo.base_price
      product.product_stock = productRepo.product_stock
      product.product_calories = productRepo.product_calories
      product.product_code = productRepo.product_code
      product.product_color = productRepo.product_color
      product.product_image = productRepo.product_image
    }
    return product
  }

  /**
   * Replaces the whole product table. A synchronous delete runs first, so products absent from the
   * response disappear. The async block then recreates rows from each category's product list. It
   * is called from InsertCategories' success callback.
   */
  fun InsertProducts(responseCategories: ResponseCategories) {
    // beginTransaction and commitTransaction here run on the calling thread, so the delete has
    // committed before the async transaction is queued.
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.beginTransaction()
    AppDelegate.getInstance().realm.delete(tblProducts::class.java)
    AppDelegate.getInstance().realm.commitTransaction()
    // The block runs on a background thread, and its realm parameter is the only instance used
    // inside it.
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          for (category in responseCategories.categories!!) {
            for (product in category.products!!) {
              // Products with an id of zero or less are skipped. Each product is stamped with the
              // category it is listed under, so if one id appears under two categories, the later
              // category's values overwrite the earlier ones.
              if (product.productId!! > 0) {
                var results = realm.where(tblProducts::class.java)
                  .equalTo("product_id", product.productId!!).findFirst()
                if (results == null) {
                  // The product id is passed as the primary key value of the new row.
                  results = realm.createObject(tblProducts::class.java, product.productId)
                }

                results!!.category_id = category.categoryId

                results.category_name = category.categoryName

                results.category_name_ar = category.categoryNameAr

                results.product_name = product.productName

                results.product_description = product.productDescription

                results.product_price = product.productPrice

                results.base_price = product.basePrice

                results.product_stock = product.productStock

                results.product_code = product.productCode

                results.product_color = product.productColor

                results.product_calories = product.productCalories

                results.product_image = product.productImage

                realm.insertOrUpdate(results)
              }
            }
          }
        },
        {
          // Transaction was a success.
          EventsListners.refreshProducts.postValue(true)
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Reads the first tblCustomer row, whatever its id. An empty table returns a blank
   * DataStudentOrder rather than null. The stored student_grade is copied into grade.
   */
  fun getCustomer(): DataStudentOrder? {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    val customer =
      AppDelegate.getInstance().realm.where(tblCustomer::class.java).findFirst() ?: return DataStudentOrder()

    val dataStudentOrder = DataStudentOrder()

    dataStudentOrder.card_id = customer.card_id
    dataStudentOrder.student_unique_id = customer.student_unique_id
    dataStudentOrder.student_name = customer.student_name
    dataStudentOrder.student_full_name = customer.student_full_name
    dataStudentOrder.student_profile_image = customer.student_profile_image
    dataStudentOrder.student_level = customer.student_level
    dataStudentOrder.grade = customer.student_grade
    dataStudentOrder.student_section = customer.student_section
    dataStudentOrder.school_id = customer.school_id
    dataStudentOrder.daily_left_limit = customer.daily_left_limit
    dataStudentOrder.balance_amount = customer.balance_amount
    dataStudentOrder.daily_withdraw_limit = customer.daily_withdraw_limit

    return dataStudentOrder
  }
  /**
   * Same mapping as getCustomer, but the row is picked by student_unique_id; no match gives a
   * blank DataStudentOrder.
   */
  fun GetCustomer(studentUniqueId : String): DataStudentOrder? {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    val customer =
      AppDelegate.getInstance().realm.where(tblCustomer::class.java).equalTo("student_unique_id",studentUniqueId).findFirst() ?: return DataStudentOrder()

    val dataStudentOrder = DataStudentOrder()

    dataStudentOrder.card_id = customer.card_id
    dataStudentOrder.student_unique_id = customer.student_unique_id
    dataStudentOrder.student_name = customer.student_name
    dataStudentOrder.student_full_name = customer.student_full_name
    dataStudentOrder.student_profile_image = customer.student_profile_image
    dataStudentOrder.student_level = customer.student_level
    dataStudentOrder.grade = customer.student_grade
    dataStudentOrder.student_section = customer.student_section
    dataStudentOrder.school_id = customer.school_id
    dataStudentOrder.daily_left_limit = customer.daily_left_limit
    dataStudentOrder.balance_amount = customer.balance_amount
    dataStudentOrder.daily_withdraw_limit = customer.daily_withdraw_limit

    return dataStudentOrder
  }



  /**
   * Upserts the customer keyed by student_unique_id. isLangArabic decides which text is stored in
   * student_level and student_grade, so later reads return the language chosen at save time. For
   * example, true stores student_level_ar and grade_ar. Success posts proceedWithOrder, so the
   * order flow waits for this save.
   */
  fun InsertCustomer(dataStudentOrder: DataStudentOrder,isLangArabic : Boolean) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->
          var results = realm.where(tblCustomer::class.java)
            .equalTo("student_unique_id", dataStudentOrder.student_unique_id).findFirst()

          if (results == null) {
            // The student id becomes the primary key value of the new row.
            results = realm.createObject(tblCustomer::class.java, dataStudentOrder.student_unique_id)
          }

          results!!.student_name = dataStudentOrder.student_name

          results.student_full_name = dataStudentOrder.student_full_name

          results.card_id = dataStudentOrder.card_id

          results.student_profile_image = dataStudentOrder.student_profile_image

          if (isLangArabic){
          results.student_level = dataStudentOrder.student_level_ar
            results.student_grade = dataStudentOrder.grade_ar
          }else{
            results.student_level = dataStudentOrder.student_level
            results.student_grade = dataStudentOrder.grade
          }


          results.student_section = dataStudentOrder.student_section

          results.school_id = dataStudentOrder.school_id

          results.daily_left_limit = dataStudentOrder.daily_left_limit

          results.balance_amount = dataStudentOrder.balance_amount

          results.daily_withdraw_limit = dataStudentOrder.daily_withdraw_limit

          realm.insertOrUpdate(results)

        }, {
      // Transaction was a success.
      EventsListners.proceedWithOrder.postValue(true)
    }, {
      // Transaction failed and was automatically canceled.
      Log.d("TAG", "On Error: Error in saving Data!")
    })
  }

  /**
   * Upserts a cart row looked up by product_id alone, so the table holds at most one row per
   * product. A product_id of 0 returns from the block without writing. The empty transaction still
   * succeeds, and the callback's updateProductQty(0, ...) then does nothing.
   */
  fun InsertCart(dataStudentCart: DataStudentCart, onRemoveProduct: Boolean) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          if (dataStudentCart.product_id == 0) return@Transaction

          var results = realm.where(tblCart::class.java)
            .equalTo("product_id", dataStudentCart.product_id).findFirst()
          if (results == null) {
            results = realm.createObject(tblCart::class.java, dataStudentCart.product_id)
          }

          results?.let {

            // On removal only the quantity is updated
            if (onRemoveProduct)
              it.product_quanity = dataStudentCart.product_quantity
            else {
              it.student_unique_id = dataStudentCart.student_unique_id

              it.cart_id = dataStudentCart.cart_id

              it.product_price = dataStudentCart.product_price

              it.base_price = dataStudentCart.base_price

              it.product_name = dataStudentCart.product_name

              it.product_quanity = dataStudentCart.product_quantity
            }

            realm.insertOrUpdate(results)
          }

        },
        {
          // Transaction was a success.
          val cart = getCart(dataStudentCart.student_unique_id, dataStudentCart.cart_id)

          // Any item left at quantity 0 is removed. For example, removing the last unit arrives as
          // quantity 0, is stored, and is then deleted here, while updateProductQty puts one unit
          // back into stock.
          for (item in cart) {
            if (item.product_quantity == 0) {
              deleteCartItem(item.product_id)
            }
          }
          // Stock moves by exactly one per call, whatever the size of the quantity change.
          updateProductQty(dataStudentCart.product_id, onRemoveProduct)
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }


  /**
   * Filters on both student_unique_id and cart_id. Only product id, quantity, prices and name are
   * copied, so the returned items do not carry the student or cart id.
   */
  fun getCart(studentUniqueId: String, cartId: Int): ArrayList<DataStudentCart> {
    val cart = AppDelegate.getInstance().realm.where(tblCart::class.java)
      .equalTo("student_unique_id", studentUniqueId)
      .equalTo("cart_id", cartId).findAll() ?: return ArrayList()

    val cartItems: ArrayList<DataStudentCart> = ArrayList()
    for (item in cart) {
      val cartItem = DataStudentCart()

      cartItem.product_id = item.product_id
      // The table field is spelled product_quanity, while the model uses product_quantity.
      cartItem.product_quantity = item.product_quanity
      cartItem.product_price = item.product_price
      cartItem.base_price = item.base_price
      cartItem.product_name = item.product_name

      cartItems.add(cartItem)
    }
    return cartItems
  }

  /**
   * Uses the same clear-then-reload pattern as InsertProducts. Categories with an id of zero or
   * less are skipped. On success it posts refreshCategory and then starts InsertProducts with the
   * same response, so refreshProducts fires later, after the products commit.
   */
  fun InsertCategories(responseCategories: ResponseCategories) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.beginTransaction()
    AppDelegate.getInstance().realm.delete(tblCategories::class.java)
    AppDelegate.getInstance().realm.commitTransaction()

    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          for (categoryItem in responseCategories.categories!!) {

            // categoryId is also the primary key passed to createObject below.
            if (categoryItem.categoryId!! > 0) {
              var results = realm.where(tblCategories::class.java)
                .equalTo("category_id", categoryItem.categoryId).findFirst()

              if (results == null) {
                results = realm.createObject(tblCategories::class.java, categoryItem.categoryId)
              }

              results!!.category_name = categoryItem.categoryName

              results.category_name_ar = categoryItem.categoryNameAr

              realm.insertOrUpdate(results)
            }

          }

        },
        {
          // Transaction was a success.
          EventsListners.refreshCategory.postValue(true)
          // Chaining here means products are rewritten only after the category write succeeds; if
          // it fails, the product table is left as it was.
          InsertProducts(responseCategories)
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Reads the single user row, including the canteen_id and canteen_name written by updateCanteen.
   * With no row, it returns a blank DataUser.
   */
  fun getUser(): DataUser {
    val userRepo = AppDelegate.getInstance().realm.where(tblUser::class.java).findFirst()
    val user = DataUser()

    if (userRepo != null) {

      user.first_name = userRepo.first_name
      user.second_name = userRepo.second_name
      user.third_name = userRepo.third_name
      user.user_name = userRepo.user_name
      user.user_unique_id = userRepo.user_unique_id
      user.mobile = userRepo.mobile
      user.user_identity = userRepo.user_identity
      user.user_type_id = userRepo.user_type_id
      user.user_profile_image = userRepo.user_profile_image
      user.user_id = userRepo.user_id
      user.canteen_id = userRepo.canteen_id
      user.canteen_name = userRepo.canteen_name
    }
    return user
  }

  /**
   * Writes canteen id and name onto the first tblUser row and posts refreshCanteen on success. A
   * user row must already exist, written by one of the updateUser methods.
   */
  fun updateCanteen(canteenId : Int,canteenName : String) {

    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          val user = realm.where(tblUser::class.java).findFirst()

          if (user != null) user.canteen_name = canteenName
          if (user != null) user.canteen_id = canteenId

          realm.insertOrUpdate(user!!)
        },
        {
          // Transaction was a success.
          EventsListners.refreshCanteen.postValue(true)
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Copies only id, name and user_unique_id; the school_id stored by InsertCanteen is not
   * returned.
   */
  fun getCanteen(): DataCanteen {
    val canteenRepo = AppDelegate.getInstance().realm.where(tblCanteen::class.java).findFirst()
    val canteen = DataCanteen()

    if (canteenRepo != null) {
      canteen.canteen_id = canteenRepo.canteen_id
      canteen.canteen_name = canteenRepo.canteen_name
      canteen.user_unique_id = canteenRepo.user_unique_id
    }
    return canteen
  }

  /**
   * Takes the first tblUser row, or creates one keyed by login.user_id when the table is empty. An
   * existing row keeps its primary key, so a new user_id does not change it. This version writes
   * fourth_name and the auth token, but not third_name or the canteen fields. No event is posted
   * on success.
   */
  fun updateUser(login: Data) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          val user = realm.where(tblUser::class.java).findFirst() ?: realm.createObject(tblUser::class.java, login.user_id)

          if (user != null) user.first_name = login.first_name
          if (user != null) user.second_name = login.second_name
          if (user != null) user.fourth_name = login.fourth_name
          if (user != null) user.user_name = login.user_name
          if (user != null) user.user_unique_id = login.user_unique_id
          if (user != null) user.mobile = login.mobile
          if (user != null) user.user_profile_image = login.user_profile_image
          if (user != null) user.user_identity = login.user_identity
          if (user != null) user.user_type_id = login.user_type_id
          // The token from the login response is stored as auth_token.
          if (user != null) user.auth_token = login.token

          realm.insertOrUpdate(user!!)
        },
        {
          // Transaction was a success.
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Joins the non-null, non-empty parts, each followed by a space. For example, ("Ali", null, "",
   * "Hassan") gives "Ali Hassan " with a trailing space, and four empty parts give "". It never
   * returns null.
   */
  private fun getFullName(firstName: String?, secondName: String?, thirdName: String?, fourthName: String?): String? {
    val stringBuilder = StringBuilder()
    if (firstName != null && firstName.isNotEmpty()) {
      stringBuilder.append(firstName).append(" ")
    }
    if (secondName != null && secondName.isNotEmpty()) {
      stringBuilder.append(secondName).append(" ")
    }
    if (thirdName != null && thirdName.isNotEmpty()) {
      stringBuilder.append(thirdName).append(" ")
    }
    if (fourthName != null && fourthName.isNotEmpty()) {
      stringBuilder.append(fourthName).append(" ")
    }
    return stringBuilder.toString()
  }

  /**
   * Overload for User: the same single-row upsert, but it writes third_name and canteen_id instead
   * of fourth_name and the auth token, and it also keeps any existing primary key.
   */
  fun updateUser(user: User) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->
          var results = realm.where(tblUser::class.java).findFirst()

          if (results == null) {
            results = realm.createObject(tblUser::class.java, user.user_id)
          }

          if (results != null){

            results.first_name = user.first_name

            results.second_name = user.second_name

            results.third_name = user.third_name

            results.user_name = user.user_name

            results.user_unique_id = user.user_unique_id

            results.user_profile_image = user.user_profile_image

            results.mobile = user.mobile

            results.user_identity = user.user_identity

            results.user_type_id = user.user_type_id

            results.canteen_id = user.canteen_id

            realm.insertOrUpdate(results)
          }
        },
        {
          // Transaction was a success.
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Keeps a single canteen row. If one exists, its canteen_id primary key stays and only name,
   * school and user id change. For example, a stored canteen 3 saved again with canteen_id 7 still
   * has id 3.
   */
  fun InsertCanteen(dataCanteen: DataCanteen) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->

          var results =
            realm.where(tblCanteen::class.java).findFirst() ?: realm.createObject(tblCanteen::class.java, dataCanteen.canteen_id)

          if (results != null) {

            results.canteen_name = dataCanteen.canteen_name

            results.school_id = dataCanteen.school_id

            results.user_unique_id = dataCanteen.user_unique_id

            realm.insertOrUpdate(results)

          }

        },
        {
          // Transaction was a success.
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Updates only the image on the first user row; with no user row the transaction writes nothing.
   */
  fun updateUserProfilePicture(profilePicture: String) {
    AppDelegate.getInstance().realm = Realm.getDefaultInstance()
    AppDelegate.getInstance().realm.executeTransactionAsync(
        Realm.Transaction { realm ->
          val user = realm.where(tblUser::class.java).findFirst()
          if (user != null) {
            user.user_profile_image = profilePicture
            realm.insertOrUpdate(user)
          }
        },
        {
          // Transaction was a success.
        },
        {
          // Transaction failed and was automatically canceled.
          Log.d("TAG", "On Error: Error in saving Data!")
        })
  }

  /**
   * Ids of zero or less are ignored, which covers the 0 passed on from InsertCart. A missing
   * product row is created before it is adjusted. No floor is applied, so stock 0 minus one
   * becomes -1, and 5 becomes 6 on removal or 4 on add. Success posts refreshOrderProducts.
   */
  fun updateProductQty(productId: Int, onRemoveProduct: Boolean) {
    if (productId > 0) {

      AppDelegate.getInstance().realm = Realm.getDefaultInstance()
      AppDelegate.getInstance().realm.executeTransactionAsync(
          Realm.Transaction { realm ->
            var product = realm.where(tblProducts::class.java).equalTo("product_id", productId).findFirst()

            if (product == null) {
              product = realm.createObject(tblProducts::class.java, productId)
            }

            // Removing from the cart returns the item to stock, adding takes it out
            if (onRemoveProduct) {
              product?.let { product.product_stock = product?.product_stock!! + 1 }
            } else {
              product?.let { product.product_stock = product?.product_stock!! - 1 }
            }

            realm.insertOrUpdate(product)
          },
          {
            // Transaction was a success.
            EventsListners.refreshOrderProducts.postValue(true)
          },
          {
            // Transaction failed and was automatically canceled.
            Log.d("TAG", "On Error: Error in saving Data!")
          })
    }
  }


  /**
   * Deletes by product_id only, matching how InsertCart keys rows. A missing row or an id of zero
   * or less does nothing.
   */
  fun deleteCartItem(productId: Int) {
    if (productId > 0) {
      AppDelegate.getInstance().realm = Realm.getDefaultInstance()
      AppDelegate.getInstance().realm.executeTransactionAsync(
          Realm.Transaction { realm ->
            val product = realm.where(tblCart::class.java).equalTo("product_id", productId).findFirst()

            product?.let { product.deleteFromRealm() }
          },
          {
            // Transaction was a success.
          },
          {
            // Transaction failed and was automatically canceled.
            Log.d("TAG", "On Error: Error in saving Data!")
          })
    }
  }
}
