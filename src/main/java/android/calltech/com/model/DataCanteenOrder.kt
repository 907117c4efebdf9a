/*
 * Holds one canteen order as an immutable value: the student and their levels, acceptance, payment
 * and completion flags, the order amount with VAT figures, timestamps kept as strings, and the
 * list of ordered items.
 */
package android.calltech.com.model

import java.util.ArrayList

/**
 * Every property is nullable with a null default, so an order can be built from any subset of
 * fields; equals and hashCode also compare the item list, which is a mutable ArrayList.
 */
data class DataCanteenOrder(val canteenOrderId: Int? = null,
                      val studentName: String? = null,
                      val studentLevels: String? = null,
                      val studentLevelsAr: String? = null,
                      val preOrder: Boolean? = null,
                      val isAccepted: Int? = null,
                      val studentId: Int? = null,
                      val orderMadeBy: Int? = null,
                      val billingMadeBy: Int? = null,
                      val isPaid: Boolean? = null,
                      val orderAmount: Double? = null,
                      val orderNumber: String? = null,
                      val vatPercentage: Double? = null,
                      val vatAmount: Double? = null,
                      val orderCompleted: Boolean? = null,
                      val modified: String? = null,
                      val created: String? = null,
                      val canteenId: Int? = null,
                      val canteenOrderItems: ArrayList<CanteenOrderItem> ?= null
                      )
