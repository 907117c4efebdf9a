/*
 * Immutable value holder where alert is required and every other field may be null.
 */
package android.calltech.com.model

data class Aps (val StudentDriverIdList: ArrayList<Int>?,val urlImageString : String?,val alert : Alert, val category : String?,val school_id : Int?,val noti_id:Int?,val launch_screen : String?,val sound : String?)
