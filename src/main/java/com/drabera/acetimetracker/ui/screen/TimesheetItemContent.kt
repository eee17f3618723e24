package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.drabera.acetimetracker.data.model.TimesheetEntry

/**
 * Handlers are remembered per entry. fullScreenImageUrl and entryToDelete are not
 * remember keys, so swapping those state objects keeps the old handlers.
 */
class TimesheetItemContent(
    private val items: List<TimesheetEntry>,
    private val onEditEntryClick: (TimesheetEntry) -> Unit,
    private val onRepeatEntryClick: (TimesheetEntry) -> Unit,
    private val fullScreenImageUrl: MutableState<String?>,
    private val entryToDelete: MutableState<TimesheetEntry?>,
) {
    // Shows one history card per list index; click handlers are remembered per entry
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val entry = items[index]
        val onFullScreen = remember(entry) { FullScreenImageClick(entry, fullScreenImageUrl) }
        val onDelete = remember(entry) { EntryDeleteClick(entry, entryToDelete) }
        val onEdit = remember(onEditEntryClick, entry) { EntryEditClick(onEditEntryClick, entry) }
        val onRepeat = remember(onRepeatEntryClick, entry) { EntryRepeatClick(onRepeatEntryClick, entry) }
        TimesheetHistoryCard(
            entry,
            onFullScreen,
            onDelete,
            onEdit,
            onRepeat
        )
    }
}
