/*
 * Holds one student's identity, names with Arabic variants, school placement and spending figures
 * (balance, daily withdrawal limit, limit left); every property is mutable and defaulted.
 */
package android.calltech.com.model

/**
 * Because every parameter has a default, an instance can be built with no arguments; data class
 * gives value equality and copy().
 */
data class DataStudentOrder(
        var student_unique_id:String ="",
        var parent_id: Int =0,
        var student_name: String = "",
        var student_id: Int =0,
        var student_full_name: String = "",
        var card_id: String = "",
        var student_profile_image: String?="",
        var student_level: String? = "",
        var grade: String? = "",
        var student_level_ar: String? = "",
        var grade_ar: String? = "",
        var student_section: Int? =0,
        var school_id: Int =0,
        var balance_amount: Double = 0.0,
        var daily_withdraw_limit: Double = 0.0,
        var daily_left_limit: Double = 0.0
)
