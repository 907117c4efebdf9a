/*
 * Holds one canteen order booking as a record where every field is nullable and defaults to null,
 * so a booking can be built from partial data; its ordered items sit in a mutable ArrayList.
 */
package android.calltech.com.model

import java.util.ArrayList

/**
 * As a data class, equals, hashCode and copy use every constructor field, including the item list;
 * copy shares that same list rather than duplicating it.
 */
data class DataOrderBooking(
    val isAccepted: Int? = null,
    val orderBookingId: Int? = null,
    val orderNumber: String? = null,
    val studentName: String? = null,
    val studentLevels: String? = null,
    val studentLevelsAr: String? = null,
    val studentId: Int? = null,
    val orderMadeBy: Int? = null,
    val billingMadeBy: Int? = null,
    val isPaid: Boolean? = null,
    val orderAmount: Double? = null,
    val vatPercentage: Double? = null,
    val vatAmount: Double? = null,
    val orderCompleted: Boolean? = null,
    val modified: String? = null,
    val created: String? = null,
    val canteenId: Int? = null,
    val canteenOrderItems: ArrayList<CanteenOrderItem>? = null
)
