/*
 * Paging settings whose defaults are pageNumber 1, pageSize 10, sortOrder DESC and courseId 0.
 */
package android.calltech.com.model

data class Pagination(
    val filter: String = "",
    val courseId: Int = 0,
    val pageNumber: Int = 1,
    val pageSize: Int = 10,
    val sortOrder: String = "DESC",
)
