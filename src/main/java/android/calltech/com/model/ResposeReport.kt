/*
 * Wraps a nullable list of Report rows with a nullable id, both null by default.
 */
package android.calltech.com.model

data class ResposeReport(
    val reports : List<Report>? =null,
    val id : Int? =null
    )
