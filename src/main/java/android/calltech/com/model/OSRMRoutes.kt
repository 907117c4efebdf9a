/*
 * Groups an optional code string with nullable lists of Waypoints and Trips.
 */
package android.calltech.com.model

data class OSRMRoutes(
    val code: String?, val waypoints: ArrayList<Waypoints>?, val trips: ArrayList<Trips>?
)
