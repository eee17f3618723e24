/*
 * Round-trip tests of RecordCodec's JSON for timesheet entries and categories. Encoding then
 * decoding gives back an equal value, missing keys decode to the model defaults, and goal values
 * that are not finite numbers decode to null. remoteCategory builds a keyed map that keeps null
 * goals.
 */
package com.drabera.acetimetracker

import com.drabera.acetimetracker.data.local.RecordCodec
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.data.model.TimesheetEntry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RecordCodec: the stored JSON of entries and categories (org.json runs under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class CodecTest {
    @Test
    fun entriesRoundTripAndMissingKeysDecodeToDefaults() {
        // The value holds an escaped quote, a newline and a span across midnight, so the JSON
        // escaping is exercised.
        val entry = TimesheetEntry("e1", "u1", "Writing \"A\"", "2024-01-01", "23:00", "2024-01-02", "01:00", 7_200_000L, "file:///p.png", "line\nbreak", "Europe/Paris")
        assertEquals(entry, RecordCodec.entry(RecordCodec.encode(entry)))
        assertEquals(TimesheetEntry(), RecordCodec.entry("{}"))
        assertEquals(TimesheetEntry(category = "C", timeSpent = 5L), RecordCodec.entry("""{"category":"C","timeSpent":5}"""))
    }

    @Test
    fun categoryGoalsKeepNullsAndDropNonFiniteValues() {
        val full = Category("c1", "Dev", "Work", 1f, 6.5f, 4f, "#2563EB")
        val open = Category("c2", "Read", "", null, null, null, "#10B981")
        listOf(full, open).forEach { assertEquals(it, RecordCodec.category(RecordCodec.encode(it))) }
        assertEquals(Category(), RecordCodec.category("{}"))
        assertEquals(
            Category(name = "X", goal = 2.5f),
            RecordCodec.category("""{"name":"X","minGoal":"NaN","maxGoal":"abc","goal":2.5}"""),
        )
        assertEquals(null, RecordCodec.category("""{"goal":"Infinity","minGoal":null}""").goal)
        val remote = RecordCodec.remoteCategory(open)
        // The remote map has no id key, and its keys come in this fixed order.
        assertEquals(listOf("name", "description", "minGoal", "maxGoal", "goal", "colorHex"), remote.keys.toList())
        // A null goal stays in the map as a key whose value is null.
        assertEquals(null, remote["goal"])
        assertEquals(6.5f, RecordCodec.remoteCategory(full)["maxGoal"])
    }
}
