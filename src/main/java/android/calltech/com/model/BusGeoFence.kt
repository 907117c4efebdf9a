/*
 * Pairs a nullable school_id with a reassignable, nullable list of studentGeoFence entries.
 */
package android.calltech.com.model

import java.util.ArrayList

data class BusGeoFence(var students: ArrayList<studentGeoFence>?, val school_id: Int?)
