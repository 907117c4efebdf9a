/*
 * Holds an acceptance flag plus booking and canteen ids, defaulting to false and 0.
 */
package android.calltech.com.model

data class BookingResponse(val is_accepted: Boolean = false,val order_booking_id: Int =0,val canteen_id: Int =0)
