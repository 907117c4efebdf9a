/*
 * Holds a distance, a summary and untyped steps; duration and weight accept any type.
 */
package android.calltech.com.model

data class Leg(
    val distance: Double,
    val duration: Any,
    val steps: List<Any>,
    val summary: String,
    val weight: Any
)
