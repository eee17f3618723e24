/*
 * Renders a report summary as a paginated A4 PDF and writes it to a caller-supplied stream. write
 * lays out a fixed run of blocks top to bottom: headline total, previous-period comparison,
 * per-category actuals against goals, one block per session, and explanatory notes. The private
 * Pages helper owns the open PdfDocument page, the page counter and a vertical cursor y that every
 * drawing call reads and advances. Each block calls ensure first, and that may close the current
 * page and open a new one. finish must run before writeTo, and close runs in every case.
 */
package com.drabera.acetimetracker.report

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.drabera.acetimetracker.util.TimeUtils
import java.io.OutputStream
import java.util.Locale

object ReportPdf {
    fun write(report: ReportSummary, output: OutputStream) {
        val document = PdfDocument()
        try {
            val pages = Pages(document, report)
            pages.title("Time report")
            pages.line("${report.range.start}  —  ${report.range.endInclusive}", muted = true)
            pages.space(12f)
            // The label repeats the session count from the same summary that supplies the total.
            pages.metric(TimeUtils.formatDuration(report.totalMillis), "TRACKED TIME · ${report.sessions.size} SESSIONS")
            pages.space(12f)
            val previous = report.range.previous()
            pages.line("Previous period: ${previous.start} — ${previous.endInclusive}")
            pages.line(
                "${TimeUtils.formatDuration(report.previousMillis)} tracked · ${comparison(report)}",
                muted = true
            )
            pages.space(18f)
            pages.section("Category goals & actuals")
            pages.line("Targets are configured category goals, compared with this selected period.", muted = true)
            if (report.categories.isEmpty()) {
                pages.line("No categories or sessions in this period.")
            }
            report.categories.forEach { row ->
                pages.space(8f)
                pages.line(row.name.ifBlank { "Uncategorized" }, bold = true)
                // A goal of 2.0 renders as "2.0 h target", with the decimal separator taken from
                // the default locale.
                val target = row.goalHours?.let { String.format(Locale.getDefault(), "%.1f h target", it) }
                    ?: "No target set"
                pages.line(
                    "${TimeUtils.formatDuration(row.trackedMillis)} actual  /  $target",
                    muted = true
                )
                // A row whose goalFraction is null gets no progress bar.
                row.goalFraction?.let(pages::progress)
            }

            pages.space(18f)
            pages.section("Session detail")
            if (report.sessions.isEmpty()) {
                pages.line("No sessions in the selected period.")
            }
            report.sessions.forEachIndexed { index, session ->
                pages.ensure(68f)
                pages.space(8f)
                pages.line("${index + 1}. ${session.entry.category.ifBlank { "Uncategorized" }}", bold = true)
                pages.line(
                    "${session.start.toLocalDate()} ${session.start.toLocalTime()}  →  " +
                        "${session.end.toLocalDate()} ${session.end.toLocalTime()}",
                    muted = true
                )
                pages.line(
                    "Recorded: ${TimeUtils.formatDuration(session.trackedMillis)} · " +
                        TimeUtils.resolveZone(session.entry.zoneId).id
                )
                if (session.entry.description.isNotBlank()) {
                    pages.line(session.entry.description, muted = true)
                }
                pages.rule()
            }
            pages.space(16f)
            pages.section("How to read this report")
            pages.line(
                "Sessions crossing the report boundary are clipped. Recorded time is allocated proportionally when the clock span includes pauses. Overlapping sessions each contribute their recorded time.",
                muted = true
            )
            pages.line(
                "Invalid dates and negative durations are omitted. Inconsistent durations are capped to the clock span, allowing for minute-resolution timer timestamps.",
                muted = true
            )
            if (report.invalidEntryCount > 0) {
                pages.line("${report.invalidEntryCount} invalid record(s) omitted from source data.", muted = true)
            }
            // finish must come first because PdfDocument.writeTo refuses to write while a page is
            // still open.
            pages.finish()
            document.writeTo(output)
        } finally {
            // close releases the document even when drawing or writing throws.
            document.close()
        }
    }

    private fun comparison(report: ReportSummary): String {
        report.changePercent?.let {
            // The forced sign gives "+12.3% change" for 12.345 and "-5.0% change" for -5.
            return String.format(Locale.getDefault(), "%+.1f%% change", it)
        }
        // With no percentage, the text depends only on whether this period has tracked time.
        return if (report.totalMillis > 0) "No previous tracked time" else "No tracked time in either period"
    }

    /**
     * Stateful layout cursor: each drawing call uses the current page canvas at y as its baseline
     * and then moves y down, opening new pages as needed. The init block opens the first page.
     */
    private class Pages(
        private val document: PdfDocument,
        private val report: ReportSummary
    ) {
        companion object {
            private const val PAGE_WIDTH = 595
            private const val PAGE_HEIGHT = 842
            private const val MARGIN = 40f
            /**
             * 595 - 80 = 515 points of usable line width.
             */
            private const val CONTENT_WIDTH = PAGE_WIDTH - MARGIN * 2f
            /**
             * The content floor is 776, which leaves room for the footer drawn at 810.
             */
            private const val BOTTOM = PAGE_HEIGHT - 66f
        }

        private val ink = Color.rgb(31, 41, 55)
        private val muted = Color.rgb(100, 116, 139)
        private val accent = Color.rgb(220, 38, 38)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * page is null only after finish; the canvas getter throws if anything draws after that.
         */
        private var page: PdfDocument.Page? = null
        private var pageNumber = 0
        private var y = 0f

        init {
            newPage()
        }

        private val canvas: Canvas
            get() = requireNotNull(page).canvas

        private fun newPage() {
            // The old page gets its footer before pageNumber is incremented, so the footer shows
            // that page's own number.
            page?.let(::finishPage)
            pageNumber += 1
            page = document.startPage(PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create())
            // This changes the shared paint, which is why every drawing method sets its own color
            // and size before it draws.
            paint.color = accent
            canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), 7f, paint)
            paint.textSize = 11f
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            canvas.drawText("ACE TIME TRACKER", MARGIN, 40f, paint)
            paint.color = muted
            paint.textSize = 9f
            paint.typeface = Typeface.DEFAULT
            canvas.drawText(
                "${report.range.start} — ${report.range.endInclusive}",
                PAGE_WIDTH - MARGIN - 200f,
                40f,
                paint
            )
            // Content resumes below the header band, at a 78-point baseline.
            y = 78f
        }

        private fun finishPage(current: PdfDocument.Page) {
            paint.color = muted
            paint.textSize = 9f
            paint.typeface = Typeface.DEFAULT
            current.canvas.drawText("AceTimeTracker  ·  Personal time report", MARGIN, PAGE_HEIGHT - 32f, paint)
            current.canvas.drawText("Page $pageNumber", PAGE_WIDTH - MARGIN - 53f, PAGE_HEIGHT - 32f, paint)
            document.finishPage(current)
        }

        fun ensure(height: Float) {
            // With y = 770 and height 16, the total 786 exceeds 776, so a new page starts at y =
            // 78. A block taller than a whole page still overflows.
            if (y + height > BOTTOM) newPage()
        }

        fun space(height: Float) {
            ensure(height)
            y += height
        }

        fun title(text: String) {
            text(text, 28f, ink, bold = true, lineHeight = 36f)
        }

        fun section(text: String) {
            // Asks for 60 points so a heading is not stranded at the bottom with no content after
            // it.
            ensure(60f)
            text(text, 15f, ink, bold = true, lineHeight = 24f)
        }

        fun line(text: String, muted: Boolean = false, bold: Boolean = false) {
            text(text, 10f, if (muted) this.muted else ink, bold, 16f)
        }

        fun metric(value: String, label: String) {
            // Reserves more than the 58 points its two lines use, which keeps the value and its
            // label together with some slack.
            ensure(75f)
            text(value, 32f, accent, bold = true, lineHeight = 40f)
            text(label, 9f, muted, bold = true, lineHeight = 18f)
        }

        /**
         * fraction is used as given: 0.5 fills 257.5 of the 515-point track.
         */
        fun progress(fraction: Float) {
            ensure(14f)
            paint.color = Color.rgb(241, 245, 249)
            canvas.drawRoundRect(MARGIN, y, MARGIN + CONTENT_WIDTH, y + 5f, 2.5f, 2.5f, paint)
            paint.color = accent
            canvas.drawRoundRect(
                MARGIN,
                y,
                MARGIN + CONTENT_WIDTH * fraction,
                y + 5f,
                2.5f,
                2.5f,
                paint
            )
            y += 14f
        }

        fun rule() {
            ensure(10f)
            paint.color = Color.rgb(226, 232, 240)
            // Draws a 1-point divider 4 points below the cursor, inside the 10 points it reserves.
            canvas.drawRect(MARGIN, y + 4f, PAGE_WIDTH - MARGIN, y + 5f, paint)
            y += 10f
        }

        // Draws text wrapped to the content width, breaking at the last space that fits.
        private fun text(
            value: String,
            size: Float,
            color: Int,
            bold: Boolean,
            lineHeight: Float
        ) {
            // Each newline forces a break and tabs become single spaces, so breakText measures
            // uniform characters.
            value.replace('\t', ' ').split('\n').forEach { initialLine ->
                var remaining = initialLine
                do {
                    ensure(lineHeight)
                    // Paint is set after ensure because a page break inside ensure overwrites
                    // these paint settings.
                    paint.textSize = size
                    paint.color = color
                    paint.typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
                    // breakText counts the characters that fit in 515 points. The lower bound of 1
                    // keeps the loop moving when one character is wider than the line. For an
                    // empty line the upper bound brings the count back to 0, so a blank line draws
                    // nothing but still uses one line height.
                    var count = paint.breakText(remaining, true, CONTENT_WIDTH, null)
                        .coerceAtLeast(1)
                        .coerceAtMost(remaining.length)
                    if (count < remaining.length) {
                        // If the line is cut, it breaks before the last space within the fitted
                        // part. A space at index 0, or no space at all, leaves a hard break
                        // mid-word.
                        val lastSpace = remaining.lastIndexOf(' ', count - 1)
                        if (lastSpace > 0) count = lastSpace
                    }
                    canvas.drawText(remaining.take(count), MARGIN, y, paint)
                    y += lineHeight
                    // trimStart drops the space left at the break, so the next line starts flush
                    // at the margin.
                    remaining = remaining.drop(count).trimStart()
                } while (remaining.isNotEmpty())
            }
        }

        fun finish() {
            // Adds the last page's footer and closes that page; it must be the final call before
            // writeTo.
            page?.let(::finishPage)
            page = null
        }
    }
}
