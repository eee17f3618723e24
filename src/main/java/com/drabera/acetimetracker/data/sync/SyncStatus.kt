package com.drabera.acetimetracker.data.sync

/** What OfflineData reports for one account: rows waiting to upload, an upload running, the last error, demo mode. */
data class SyncStatus(
    val pendingCount: Int = 0,
    val isUploading: Boolean = false,
    val error: String? = null,
    val demo: Boolean = false,
)
