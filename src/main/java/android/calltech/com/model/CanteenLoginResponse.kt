/*
 * Joins a Data userDetail with a DataCanteen entry, both required and reassignable.
 */
package android.calltech.com.model

data class CanteenLoginResponse(
    var userDetail: Data,
    var canteen:DataCanteen
)
