/*
 * Converts timesheet entries and categories to and from JSON text used as record payloads, plus a
 * field map for sending a category remotely. Decoding reads every field with opt getters, so an
 * absent key yields an empty string, zero or a default instead of throwing; only text that is not
 * a JSON object throws.
 */
package com.drabera.acetimetracker.data.local

import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import org.json.JSONObject

object RecordCodec {
    const val ENTRIES = "entries"
    const val CATEGORIES = "categories"

    fun encode(entry: TimesheetEntry): String = JSONObject().apply {
        put("id", entry.id)
        put("userId", entry.userId)
        put("category", entry.category)
        put("startDate", entry.startDate)
        put("startTime", entry.startTime)
        put("endDate", entry.endDate)
        put("endTime", entry.endTime)
        put("timeSpent", entry.timeSpent)
        put("imageUrl", entry.imageUrl)
        put("description", entry.description)
        put("zoneId", entry.zoneId)
    }.toString()

    /**
     * An absent timeSpent reads as 0 and absent text fields as empty strings.
     */
    fun entry(payload: String): TimesheetEntry {
        val value = JSONObject(payload)
        return TimesheetEntry(
            id = value.optString("id"),
            userId = value.optString("userId"),
            category = value.optString("category"),
            startDate = value.optString("startDate"),
            startTime = value.optString("startTime"),
            endDate = value.optString("endDate"),
            endTime = value.optString("endTime"),
            timeSpent = value.optLong("timeSpent"),
            imageUrl = value.optString("imageUrl"),
            description = value.optString("description"),
            zoneId = value.optString("zoneId")
        )
    }

    fun encode(category: Category): String = JSONObject().apply {
        put("documentId", category.documentId)
        put("name", category.name)
        put("description", category.description)
        // Null goals are written as JSON null so the key stays present and floatOrNull reads it
        // back as null.
        put("minGoal", category.minGoal ?: JSONObject.NULL)
        put("maxGoal", category.maxGoal ?: JSONObject.NULL)
        put("goal", category.goal ?: JSONObject.NULL)
        put("colorHex", category.colorHex)
    }.toString()

    fun category(payload: String): Category {
        val value = JSONObject(payload)
        return Category(
            documentId = value.optString("documentId"),
            name = value.optString("name"),
            description = value.optString("description"),
            minGoal = value.floatOrNull("minGoal"),
            maxGoal = value.floatOrNull("maxGoal"),
            goal = value.floatOrNull("goal"),
            colorHex = value.optString("colorHex", "#DC2626")
        )
    }

    /**
     * Returns null for an absent key or JSON null; a non-numeric value gives NaN from optDouble
     * and a value like 1e40 overflows to infinity, both rejected by isFinite.
     */
    private fun JSONObject.floatOrNull(key: String): Float? {
        if (isNull(key)) return null
        val value = optDouble(key).toFloat()
        return value.takeIf { it.isFinite() }
    }

    /**
     * Leaves out documentId; unset goals stay as null map values.
     */
    fun remoteCategory(category: Category): Map<String, Any?> = mapOf(
        "name" to category.name,
        "description" to category.description,
        "minGoal" to category.minGoal,
        "maxGoal" to category.maxGoal,
        "goal" to category.goal,
        "colorHex" to category.colorHex
    )
}
