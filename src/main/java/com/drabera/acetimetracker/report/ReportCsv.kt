/*
 * Exports a report's clipped sessions as timesheet CSV, rewriting each entry's dates, times and
 * tracked time to the clipped values before TimesheetCsv formats them.
 */
package com.drabera.acetimetracker.report

import com.drabera.acetimetracker.util.TimesheetCsv

object ReportCsv {
    fun export(report: ReportSummary): String = TimesheetCsv.export(
        report.sessions.map { session ->
            session.entry.copy(
                startDate = session.start.toLocalDate().toString(),
                startTime = session.start.toLocalTime().toString(),
                endDate = session.end.toLocalDate().toString(),
                endTime = session.end.toLocalTime().toString(),
                timeSpent = session.trackedMillis,
            )
        },
    )
}
