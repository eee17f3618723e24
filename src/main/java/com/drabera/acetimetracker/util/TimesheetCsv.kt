package com.drabera.acetimetracker.util

import com.drabera.acetimetracker.data.model.TimesheetEntry

/**
 * RFC 4180 (CSV) export of the timesheet.
 *
 * Wall-clock times stay in the zone they were recorded in; the Time Zone column records that zone
 * so the true instant can be reconstructed.
 */
object TimesheetCsv {

    fun export(entries: List<TimesheetEntry>): String = buildString {
        // The header order must match the fields list below. RFC 4180 ends each record with CRLF.
        append("Category,Start Date,Start Time,End Date,End Time,Duration,Description,Time Zone")
        append("\r\n")
        entries.forEach { entry ->
            val fields = listOf(
                entry.category,
                entry.startDate,
                entry.startTime,
                entry.endDate,
                entry.endTime,
                TimeUtils.formatDuration(entry.timeSpent),
                entry.description,
                TimeUtils.resolveZone(entry.zoneId).id,
            )
            // A blank or invalid stored zone is exported as the current device zone.
            append(fields.joinToString(",") { it.escape() })
            append("\r\n")
        }
    }

    /** Always quotes a field, doubling embedded quotes, per RFC 4180. */
    private fun String.escape(): String {
        // Neutralising before quoting keeps the added prefix inside the quotes.
        val neutralised = neutraliseFormula()
        return "\"${neutralised.replace("\"", "\"\"")}\""
    }

    /** Prefixes a quote so spreadsheets don't evaluate the field as a formula. */
    private fun String.neutraliseFormula(): String {
        val firstVisible = trimStart().firstOrNull()
        // Leading whitespace is skipped, so " =1" is caught as well. Negative numbers such as "-5"
        // also get the prefix.
        val executesFormula = listOf('=', '+', '-', '@').contains(firstVisible)
        // The tab, CR or LF check looks at the untrimmed first character, since trimming would
        // hide it.
        val hidesFormula = listOf('\t', '\r', '\n').contains(firstOrNull())
        return if (executesFormula || hidesFormula) "'$this" else this
    }
}
