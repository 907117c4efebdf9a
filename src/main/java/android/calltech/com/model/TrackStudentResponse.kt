/*
 * Immutable response record whose seven fields are all non-null.
 */
package android.calltech.com.model

data class TrackStudentResponse(
    val responseCode: Int,
    val status:String,
    val statusReason:String,
    val push_token:String,
    val student_name:String,
    val user_id:Int,
    val device:String
)
