/*
 * Holds one mutable cart line for a student's product; every field defaults to zero or empty, so
 * it can be built with no arguments.
 */
package android.calltech.com.model

data class DataStudentCart(
        var student_unique_id: String = "",
        var product_id: Int = 0,
        var product_quantity: Int = 0,
        var product_price: Double = 0.0,
        var base_price: Double = 0.0,
        var cart_id: Int = 0,
        var product_name: String = ""
)
