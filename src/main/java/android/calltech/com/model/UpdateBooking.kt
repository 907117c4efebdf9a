/*
 * Carries an accept flag plus booking and canteen ids, each defaulting to 0.
 */
package android.calltech.com.model

data class UpdateBooking(
    val isAccepted: Int = 0,
    val orderBookingId: Int = 0,
    val CanteenId: Int = 0
)
