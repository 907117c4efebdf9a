/*
 * Every field is nullable, so readers must handle absent values, unlike Leg's non-null fields.
 */
package android.calltech.com.model

data class Legs(
    val steps : ArrayList<Any>?,
    val weight : Int?,
    val distance : Int?,
    val summary : String?,
    val duration : Int?

) {
}
