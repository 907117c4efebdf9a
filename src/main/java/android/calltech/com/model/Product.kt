/*
 * Describes one product with its price, stock, category and display fields.
 */
package android.calltech.com.model

/**
 * Every parameter has a default, so a Product can be built with no arguments; the two flags
 * default to null, not false.
 */
data class Product (
    val productId: Int = 0,
    val productName: String = "",
    val productDescription: String = "",
    val productPrice: Double = 0.0,
    val basePrice: Double = 0.0,
    val productStock: Int = 0,
    val categoryId: Int = 0,
    val productCode: String = "",
    val productHighlight: Boolean? = null,
    val productShowCatalog: Boolean? = null,
    val productColor: String = "",
    val productCalories: Int = 0,
    val productImage: String = "",
    val isForbidden: Boolean = false
)
