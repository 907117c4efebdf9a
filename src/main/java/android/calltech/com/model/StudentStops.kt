/*
 * Pairs a Student list with one Bus; neither may be null.
 */
package android.calltech.com.model

data class StudentStops(
    val students: List<Student>,
    val bus: Bus
)
