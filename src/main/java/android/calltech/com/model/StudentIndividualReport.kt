/*
 * Bundles three Report lists, each null by default rather than empty.
 */
package android.calltech.com.model

data class StudentIndividualReport(
    val reports: List<Report> ?= null,
    val presentReports: List<Report> ?= null,
    val latenessReports: List<Report> ?= null
)
