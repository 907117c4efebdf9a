/*
 * Carries one bus position keyed by bus_unique_id, with all four fields non-null and reassignable.
 */
package android.calltech.com.model

data class BusSockets(
    var bus_unique_id: String,
    var latitude: Double,
    var longitude: Double,
    var bearing: Double
)
