/*
 * Immutable order line with product, price and quantity; ids, timestamps, price and products
 * default to null.
 */
package android.calltech.com.model

data class CanteenOrderItem(
    val canteenOrderItemID: Int?= null,
    val canteenOrderID: Int?= null,
    val orderBookingId: Int?= null,
    val productID: Int = 0,
    val modified: String?= null,
    val created: String?= null,
    val productPrice: Double ?= null,
    val productQuantity: Int = 0,
    val products: List<Product>?=null
)
