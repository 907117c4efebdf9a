/*
 * Like Trip, but every field is nullable and numeric totals are Int.
 */
package android.calltech.com.model

import java.util.ArrayList

data class Trips(
    val legs: ArrayList<Legs>?,
    val weight_name: String?,
    val geometry: String?,
    val weight:Int?,
    val distance: Int?,
    val duration: Int?
)
