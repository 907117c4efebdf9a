/*
 * Pairs a student id with a Maps LatLng and an Int radius, none defaulted.
 */
package android.calltech.com.model

import com.google.android.gms.maps.model.LatLng

data class Reminder (
    val studentId: String,
    val latLng: LatLng,
    val radius: Int
)
