/*
 * Output formats, each with its file extension and MIME type for sharing.
 */
package com.drabera.acetimetracker.report

enum class ReportFormat(val extension: String, val mime: String) {
    CSV("csv", "text/csv"),
    PDF("pdf", "application/pdf")
}
