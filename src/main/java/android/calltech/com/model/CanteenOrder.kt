/*
 * Mutable record of one canteen order: amounts, VAT, status flags, a response code and cart items.
 */
package android.calltech.com.model

data class CanteenOrder(
    var canteen_order_id : Int = 0,
    var canteen_id : Int = 0,
    var student_unique_id : String= "",
    var order_made_by : Int = 0,
    var billing_made_by : Int = 0,
    var is_paid : Boolean = true,
    var order_amount : Double= 0.0,
    var vat_percentage: Int=0,
    var vat_amount: Double = 0.0,
    var order_completed : Boolean = true,
    var response_code : Int = 0,
    var daily_left_limit:Double=0.0,
    var balance_amount:Double =0.0,
    var canteenOrderItems: ArrayList<DataStudentCart> = ArrayList()
)
