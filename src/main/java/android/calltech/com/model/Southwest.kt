package android.calltech.com.model

/**
 * The south-west corner of a route's Bounds, like Northeast. Either coordinate may be null.
 */
data class Southwest(
    val lat: Number?,
    val lng: Number?
)
