/*
 * Like OSRMRoutes but with non-nullable fields; both trips and routes hold Trip items.
 */
package android.calltech.com.model

data class OSRMRoutesX(
    val code: String,
    val trips: ArrayList<Trip>,
    val waypoints: ArrayList<Waypoint>,
    val routes: ArrayList<Trip>
)
