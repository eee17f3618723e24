/*
 * Writes a report summary to a uniquely named CSV or PDF file under the app cache's reports folder
 * and then offers that file to other apps through a share chooser. create does its file work on
 * the IO dispatcher and passes the chosen format to ReportCsv or ReportPdf. share turns the file
 * into a content URI under the "<package>.fileprovider" authority, so the file must lie in a path
 * that provider exposes.
 */
package com.drabera.acetimetracker.report

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ReportFiles {
    suspend fun create(
        context: Context,
        report: ReportSummary,
        format: ReportFormat
    ): File = withContext(Dispatchers.IO) {
        // check throws IllegalStateException when the folder neither exists nor can be created; an
        // existing folder skips mkdirs.
        val directory = File(context.cacheDir, "reports").apply {
            check(isDirectory || mkdirs())
        }
        // The random UUID keeps two exports of the same range from overwriting each other.
        val file = File(
            directory,
            "AceTimeTracker-${report.range.start}-${report.range.endInclusive}-${UUID.randomUUID()}.${format.extension}"
        )
        try {
            when (format) {
                ReportFormat.CSV -> file.writeText(ReportCsv.export(report), Charsets.UTF_8)
                ReportFormat.PDF -> file.outputStream().use { ReportPdf.write(report, it) }
            }
            file
        } catch (error: Exception) {
            // Any failure, cancellation included, removes the partly written file and then
            // rethrows the original exception.
            file.delete()
            throw error
        }
    }

    fun share(context: Context, file: File, format: ReportFormat) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = format.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI is also put in ClipData because the read-permission grant flag applies to
            // URIs carried there.
            clipData = ClipData.newRawUri("Time report", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "Share time report")
        if (context !is Activity) {
            // Starting an activity from a non-Activity context without NEW_TASK makes Android
            // throw.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }
}
