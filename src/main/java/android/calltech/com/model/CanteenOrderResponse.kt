/*
 * Wraps a nullable list of canteen orders, null unless one is given.
 */
package android.calltech.com.model

data class CanteenOrderResponse(
    val canteenOrders: List<DataCanteenOrder>? = null
)
