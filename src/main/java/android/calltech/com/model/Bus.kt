/*
 * Holds one bus record in a data class where only bus_unique_id is non-null, so every other field
 * may be absent, and equals, hashCode and copy cover all fourteen constructor properties.
 */
package android.calltech.com.model

import java.util.ArrayList

/**
 * Because bus_marker and students are var, and students is a mutable ArrayList, a Bus's equality
 * and hash can change after it is stored in a set or map.
 */
data class Bus(val bus_id: Int?, val bus_unique_id: String,val user_id: Int?, val bus_name: String?, val user_name: String?,
               val bus_model: String?, val licence_plate: String?, val mobile: String?, val capacity: String?, val user_identity: String?,
               val school_id:  Int?, val driver_id: Int?, var bus_marker: Int?, var students: ArrayList<Student>?)
