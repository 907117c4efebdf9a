/*
 * Holds a nullable lat and lng pair typed as Number, so any numeric kind fits.
 */
package android.calltech.com.model

data class Northeast(
    val lat: Number?,
    val lng: Number?
)
