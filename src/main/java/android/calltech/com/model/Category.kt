/*
 * Canteen category record; every field has a default, and products may be null.
 */
package android.calltech.com.model

data class Category(
    val categoryName: String = "",
    val categoryNameAr: String = "",
    val canteenId: Int = 0,
    val categoryId: Int = 0,
    val products: ArrayList<Product>? = null
)
