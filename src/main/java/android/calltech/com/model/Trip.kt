/*
 * Holds one route's distance, duration, geometry string, legs and weight.
 */
package android.calltech.com.model

data class Trip(
    val distance: Double,
    val duration: Double,
    val geometry: String,
    val legs: List<Leg>,
    val weight: Double,
    val weight_name: String
)
