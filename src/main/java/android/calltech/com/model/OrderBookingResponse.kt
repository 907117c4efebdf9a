/*
 * Holds an optional list of DataOrderBooking entries, which is null when not supplied.
 */
package android.calltech.com.model

data class OrderBookingResponse(
    val canteenOrders: List<DataOrderBooking>? = null
)
