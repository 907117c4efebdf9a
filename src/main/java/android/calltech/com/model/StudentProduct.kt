/*
 * Mutable record whose defaults allow building it empty, then filling fields.
 */
package android.calltech.com.model

data class StudentProduct(
    var product_id:Int = 0,
    var student_unique_id:String? = null,
    var school_id:Int = 0,
    var is_forbidden:Boolean = false
)
