package com.drabera.acetimetracker.util

import com.drabera.acetimetracker.data.model.TimesheetEntry
import java.util.UUID

/**
 * Builds a brand-new or edited [TimesheetEntry] from raw form input, validating strictly. The zone
 * defaults to the original entry's zone, or the device zone when there is none. Guards ownership
 * against the previous owner and keeps the original id. Duration is re-derived only when an
 * endpoint actually changes; otherwise the stored duration is kept.
 */
object EntryEditor {

    fun build(
        original: TimesheetEntry?,
        userId: String,
        category: String,
        startDate: String,
        startTime: String,
        endDate: String,
        endTime: String,
        description: String,
        imageUrl: String,
        zoneId: String = original?.zoneId?.takeIf { it.isNotBlank() } ?: TimeUtils.currentZoneId(),
    ): TimesheetEntry {
        // A blank user id is rejected, and an existing entry can be rebuilt only by the user who
        // already owns it, so an edit can never move an entry to another account.
        require(userId.isNotBlank() && (original == null || original.userId == userId)) {
            "Sign in to the account that owns this entry"
        }
        require(category.isNotBlank() && category != "Select Category") { "Please select a category" }
        require(TimeUtils.isValidDate(startDate) && TimeUtils.isValidDate(endDate)) { "Enter valid dates (YYYY-MM-DD)" }
        require(TimeUtils.isValidTime(startTime) && TimeUtils.isValidTime(endTime)) { "Enter valid times (HH:MM)" }

        // This compares the raw strings. If only the zone changes, the endpoints count as
        // unchanged and the stored duration is kept.
        val unchanged = original != null &&
            original.startDate == startDate && original.startTime == startTime &&
            original.endDate == endDate && original.endTime == endTime
        val timeSpent = if (unchanged) {
            original!!.timeSpent
        } else {
            TimeUtils.calculateTimeSpentMillis(startDate, startTime, endDate, endTime, zoneId)
        }
        // This also rejects the 0 that the calculation returns for endpoints that cannot be
        // resolved. It applies to a kept duration too.
        require(timeSpent > 0) { "End time must be after the start time" }

        return TimesheetEntry(
            id = original?.id ?: UUID.randomUUID().toString(),
            userId = userId,
            category = category.trim(),
            startDate = startDate,
            startTime = startTime,
            endDate = endDate,
            endTime = endTime,
            timeSpent = timeSpent,
            imageUrl = imageUrl,
            description = description.trim(),
            zoneId = zoneId,
        )
    }
}
