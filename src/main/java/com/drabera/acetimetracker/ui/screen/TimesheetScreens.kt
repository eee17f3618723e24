/*
 * The log-entry form (Destination.LogEntry) and the timesheet history (Destination.Timesheet),
 * both over TimesheetViewModel. The form adds a new entry, or saves over editingEntry while an edit
 * is open; the history lists the user's entries newest first, filtered by DateFilterPeriod.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Check
import com.adamglin.phosphoricons.regular.Image
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.ui.components.AceAlertDialog
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceDatePickerDialog
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.theme.AccentEmerald
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.ui.viewmodel.TimesheetViewModel
import com.drabera.acetimetracker.util.Resource
import com.drabera.acetimetracker.util.TimeUtils
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.Date
import java.util.Locale

/**
 * Loads the categories itself. While viewModel.editingEntry is set the form is prefilled and saves
 * over that entry. After a successful save the edit ends and the form resets; the stored change
 * reloads the history.
 */
@Composable
fun LogEntryScreen(
    viewModel: TimesheetViewModel,
    onBack: () -> Unit,
) {
    // observeAsState starts from the LiveData's current value, so each of these may be null before
    // anything is posted; null matches none of the Loading, Success or Error checks below and
    // falls into their else paths.
    val categoriesState by viewModel.categoriesState.observeAsState()
    val saveState by viewModel.saveEntryState.observeAsState()
    val uploadState by viewModel.uploadImageState.observeAsState()
    // The dropdown only has items after a successful load, so it is empty while categories are
    // loading, after an error, or before any value.
    val categories = (categoriesState as? Resource.Success)?.data.orEmpty()
    // Read once per composition; the form keys, the top bar title, the save button text, the
    // Cancel edit button and the snackbar message all branch on this one value.
    val editing = viewModel.editingEntry
    // The snackbar is shown in scope, not inside the LaunchedEffect, because the effect is keyed
    // on saveState. If consumeSaveState changes that state, the effect restarts and its own
    // coroutine is cancelled, which would cut a snackbar short.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Keyed on the entry being edited and on the saves: beginEdit prefills the form, and ending the
    // edit (cancel, or a save over it) or saving a new entry brings back a blank one that starts and
    // ends now.
    var saves by rememberSaveable { mutableStateOf(0) }
    // Until a menu item is picked, the placeholder "Select Category" is both shown on the button
    // and passed as is to saveTimesheetEntry.
    var category by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.category ?: "Select Category") }
    // Each reset reads the clock again, so a blank form shows the date and time of the moment it
    // was rebuilt, not the moment the screen first opened.
    var startDate by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.startDate ?: TimeUtils.today()) }
    var startTime by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.startTime ?: TimeUtils.formatTime(Date())) }
    // The fields initialise in order, so endDate and endTime copy the start values just set; a
    // blank form's end equals its start, giving a zero-length span until the user moves one of
    // them.
    var endDate by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.endDate ?: startDate) }
    var endTime by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.endTime ?: startTime) }
    var description by rememberSaveable(editing?.id, saves) { mutableStateOf(editing?.description ?: "") }
    // Holds which picker dialog is open, with null meaning none. It is saveable but not keyed, so
    // an open dialog survives rotation and is not closed when the form resets.
    var picker by rememberSaveable { mutableStateOf<PickerTarget?>(null) }
    // Plain remember: the menu closes on a configuration change.
    var categoryMenuOpen by remember { mutableStateOf(false) }

    // GetContent returns null when the user backs out of the chooser, and that case is ignored. A
    // chosen uri goes to uploadImage, and its progress comes back through uploadImageState.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(viewModel::uploadImage)
    }

    // Keyed on the view model, so categories load once each time this screen enters composition
    // with that instance, not on every recomposition.
    LaunchedEffect(viewModel) { viewModel.loadCategories() }

    // Runs on every change of saveState and stops unless it is Success. editing is the value
    // captured in this composition, so the message still says whether the save updated an entry,
    // even after cancelEdit.
    LaunchedEffect(saveState) {
        if (saveState !is Resource.Success) return@LaunchedEffect
        val message = if (editing != null) "Entry updated" else "Entry saved"
        // The Success is consumed before the reset, so a Success still held by the view model is
        // not handled twice, for example when the screen comes back into composition.
        viewModel.consumeSaveState()
        // Ends the edit and clears the photo; the new key brings back a blank form.
        viewModel.cancelEdit()
        // For a new entry, editing?.id stays null across the save and would not change the field
        // keys, so this counter is what forces the reset. Because it is saveable, a reset that has
        // already happened is not undone by rotation.
        saves++
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // In the top bar subtitle, an edit shows the entry's category and start date, for example
    // "Design · <startDate>".
    Scaffold(
        topBar = {
            AceTopBar(
                title = if (editing != null) "Edit entry" else "Log time",
                onBack = onBack,
                subtitle = editing?.let { "${it.category} · ${it.startDate}" }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Category card: a button showing the current choice, with a menu anchored to the same
            // Box so it opens below the button.
            AceCard(Modifier.fillMaxWidth()) {
                SectionLabel("Category")
                Box {
                    OutlinedButton(
                        onClick = { categoryMenuOpen = true },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) {
                        Text(category, modifier = Modifier.weight(1f))
                    }
                    // Each item stores only the category's name into the form; the selection is
                    // the name string, not an id.
                    DropdownMenu(expanded = categoryMenuOpen, onDismissRequest = { categoryMenuOpen = false }) {
                        categories.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.name) },
                                onClick = {
                                    category = item.name
                                    categoryMenuOpen = false
                                }
                            )
                        }
                    }
                }
                // Loading shows a bar and Error shows its message. Success and null both fall to
                // else, so the empty hint also shows before the first load result arrives.
                when (val state = categoriesState) {
                    is Resource.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp), color = AceRed)
                    is Resource.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                    else -> if (categories.isEmpty()) {
                        Text(
                            "No categories yet. Create one to log time against it.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Each field only sets picker. The dialog itself is drawn after the Scaffold, at the
            // end of this function, and it writes the chosen value back into the matching field.
            AceCard(Modifier.fillMaxWidth()) {
                SectionLabel("Start")
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PickerField("Start date", startDate, Modifier.weight(1f)) { picker = PickerTarget.StartDate }
                    PickerField("Start time", startTime, Modifier.weight(1f)) { picker = PickerTarget.StartTime }
                }
                SectionLabel("End")
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PickerField("End date", endDate, Modifier.weight(1f)) { picker = PickerTarget.EndDate }
                    PickerField("End time", endTime, Modifier.weight(1f)) { picker = PickerTarget.EndTime }
                }
            }

            // Free text; minLines keeps room for two lines even when empty.
            AceCard(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2
                )
            }

            // Three branches, checked in order: while an upload runs, a spinner replaces
            // everything else. Otherwise a non-empty selectedImageUrl shows the preview with
            // Change and Remove. Failing both, the Add photo button shows.
            AceCard(Modifier.fillMaxWidth()) {
                SectionLabel("Photo (optional)")
                if (uploadState is Resource.Loading) {
                    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        Text("Uploading photo…", modifier = Modifier.padding(start = 8.dp))
                    }
                } else if (viewModel.selectedImageUrl.isNotEmpty()) {
                    AsyncImage(
                        model = viewModel.selectedImageUrl,
                        contentDescription = "Selected photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .height(140.dp)
                            .clip(RoundedCornerShape(8.dp))
                    )
                    // Only an upload that has just succeeded adds this note; a URL present without
                    // a Success shows the preview alone.
                    if (uploadState is Resource.Success) {
                        Text("Photo uploaded", color = AccentEmerald, style = MaterialTheme.typography.bodySmall)
                    }
                    Row {
                        TextButton(onClick = { pickImage.launch("image/*") }) { Text("Change photo") }
                        // Removing only goes through clearSelectedImage; the upload state itself
                        // is not touched here.
                        TextButton(onClick = viewModel::clearSelectedImage) { Text("Remove photo") }
                    }
                } else {
                    OutlinedButton(onClick = { pickImage.launch("image/*") }, modifier = Modifier.padding(top = 8.dp)) {
                        Icon(PhosphorIcons.Regular.Image, null, Modifier.size(18.dp))
                        Text("Add photo", modifier = Modifier.padding(start = 8.dp))
                    }
                }
                (uploadState as? Resource.Error)?.let {
                    Text(it.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // EntryEditor's and the repository's messages stay until the next save attempt.
            (saveState as? Resource.Error)?.let {
                // Shown until saveState leaves Error, so a validation message stays on screen
                // while the user corrects the fields.
                Text(it.message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
            }

            // The current field strings are sent as they are, with no checks on this screen.
            // Disabling the button while saving keeps a second tap from submitting the same entry
            // twice.
            Button(
                onClick = {
                    viewModel.saveTimesheetEntry(category, startDate, startTime, endDate, endTime, description)
                },
                enabled = saveState !is Resource.Loading,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AceRed, contentColor = Color.White)
            ) {
                // During a save the spinner replaces the icon and label, so the button keeps its
                // size.
                if (saveState is Resource.Loading) {
                    CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(PhosphorIcons.Regular.Check, null, Modifier.size(18.dp))
                    Text(
                        if (editing != null) "Save changes" else "Save entry",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 8.dp)
                    )
                }
            }
            // cancelEdit clears editingEntry. editing?.id then becomes null, which changes the
            // field keys and brings back a blank form.
            if (editing != null) {
                OutlinedButton(onClick = viewModel::cancelEdit, modifier = Modifier.fillMaxWidth()) {
                    Text("Cancel edit")
                }
            }
        }
    }

    // One branch serves both date targets and one serves both time targets, choosing which field
    // to read and which to write. For example, EndTime opens at endTime, and OK writes endTime.
    // Both dismiss and select set picker to null, which closes the dialog.
    when (val target = picker) {
        PickerTarget.StartDate, PickerTarget.EndDate -> AceDatePickerDialog(
            initialDate = if (target == PickerTarget.StartDate) startDate else endDate,
            onDismiss = { picker = null },
            onSelect = {
                if (target == PickerTarget.StartDate) startDate = it else endDate = it
                picker = null
            }
        )
        PickerTarget.StartTime, PickerTarget.EndTime -> EntryTimePickerDialog(
            initialTime = if (target == PickerTarget.StartTime) startTime else endTime,
            onDismiss = { picker = null },
            onSelect = {
                if (target == PickerTarget.StartTime) startTime = it else endTime = it
                picker = null
            }
        )
        // No target: no dialog.
        null -> Unit
    }
}

/** A labelled button showing one date or time of the form; clicking opens its picker. */
@Composable
private fun PickerField(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // The label sits small above the value, and the whole button is the click target.
    OutlinedButton(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A 24-hour Material3 time picker in an alert dialog; hands back "HH:mm". */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EntryTimePickerDialog(initialTime: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // Expects "HH:mm". "14:30" opens at 14:30. "abc" splits to one part, so the hour fails to
    // parse and the minute is missing; both fall back to 0, and the picker opens at 00:00.
    val parts = initialTime.split(":")
    // The initial values are read only when the dialog enters composition. Since the dialog leaves
    // composition whenever picker is null, each opening starts from the field's current value.
    val state = rememberTimePickerState(
        initialHour = parts.getOrNull(0)?.toIntOrNull() ?: 0,
        initialMinute = parts.getOrNull(1)?.toIntOrNull() ?: 0,
        is24Hour = true
    )
    // On OK, Locale.US gives ASCII digits, and %02d zero-pads, so hour 9 and minute 5 become
    // "09:05"; Cancel and outside taps only call onDismiss.
    AceAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSelect(String.format(Locale.US, "%02d:%02d", state.hour, state.minute)) }) {
                Text("OK")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Select time") },
        text = { TimePicker(state = state) }
    )
}

/**
 * Loads the entries itself. Edit calls viewModel.beginEdit, then onEditEntry (open the log form);
 * repeat hands the entry to onRepeat (TimerViewModel.trackAgain with its category, then the Timer
 * tab); delete asks first, then calls deleteTimesheet and shows its result.
 */
@Composable
fun TimesheetHistoryScreen(
    viewModel: TimesheetViewModel,
    onBack: () -> Unit,
    onEditEntry: () -> Unit,
    onRepeat: (TimesheetEntry) -> Unit,
) {
    // Both states may be null until the LiveData holds a value; Loading and null skip the delete
    // effect below.
    val timesheetsState by viewModel.timesheetsState.observeAsState()
    val deleteState by viewModel.deleteEntryState.observeAsState()
    // The chosen period survives rotation; the list opens on ALL.
    var filter by rememberSaveable { mutableStateOf(DateFilterPeriod.ALL) }
    // Remembered once for the screen's life. The card handlers in TimesheetItemContent write into
    // these same objects, and the two dialogs at the end of this function read them.
    val fullScreenImageUrl = remember { mutableStateOf<String?>(null) }
    val entryToDelete = remember { mutableStateOf<TimesheetEntry?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Loads once per view model instance entering composition.
    LaunchedEffect(viewModel) { viewModel.loadTimesheets() }

    // Success and Error both produce a message and are consumed. Any other state returns before
    // consumeDeleteState, leaving it untouched. The snackbar runs in scope, as on the log form.
    LaunchedEffect(deleteState) {
        val message = when (val state = deleteState) {
            is Resource.Success -> "Entry deleted"
            is Resource.Error -> state.message
            else -> return@LaunchedEffect
        }
        viewModel.consumeDeleteState()
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // The repository already sorts newest first; the filter compares yyyy-MM-dd strings.
    val allEntries = (timesheetsState as? Resource.Success)?.data.orEmpty()
    // Recomputed only when the entry list or the filter changes, so the filtering does not rerun
    // on unrelated recompositions.
    val entries = remember(allEntries, filter) {
        val today = TimeUtils.today()
        when (filter) {
            DateFilterPeriod.ALL -> allEntries
            // An exact string match on the start date. An entry that starts before midnight and
            // ends today does not count as today.
            DateFilterPeriod.TODAY -> allEntries.filter { it.startDate == today }
            DateFilterPeriod.THIS_WEEK -> {
                // Adding six days through LocalDate handles month and year rollover. The inclusive
                // string range then works because zero-padded ISO dates compare in calendar order.
                val monday = TimeUtils.startOfWeek()
                val sunday = LocalDate.parse(monday).plusDays(6).toString()
                allEntries.filter { it.startDate in monday..sunday }
            }
            // take(7) keeps the "yyyy-MM" prefix of today, so any start date in the same month and
            // year matches.
            DateFilterPeriod.THIS_MONTH -> allEntries.filter { it.startDate.startsWith(today.take(7)) }
        }
    }
    // Remembered so its identity stays the same across recompositions; otherwise itemContent and
    // the per-entry handlers would be rebuilt each time. beginEdit runs before navigation, so the
    // log form opens already prefilled.
    val onEditEntryClick = remember(viewModel, onEditEntry) {
        { entry: TimesheetEntry ->
            viewModel.beginEdit(entry)
            onEditEntry()
        }
    }
    // Rebuilt when the filtered list changes, so items and the content lambda always index the
    // same list.
    val itemContent = remember(entries, onEditEntryClick, onRepeat) {
        TimesheetItemContent(entries, onEditEntryClick, onRepeat, fullScreenImageUrl, entryToDelete)
    }

    Scaffold(
        topBar = { AceTopBar(title = "Timesheet", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The chips follow DateFilterPeriod's declaration order. The row scrolls sideways when
            // the labels are wider than the screen.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    DateFilterPeriod.entries.forEach { period ->
                        FilterChip(
                            selected = filter == period,
                            onClick = { filter = period },
                            label = { Text(period.label) },
                            modifier = Modifier.heightIn(min = 40.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer,
                                selectedLabelColor = MaterialTheme.colorScheme.onPrimaryContainer
                            )
                        )
                    }
                }
            }
            item {
                // The count and total cover only the filtered entries. A negative timeSpent counts
                // as 0, so values 90, -30 and 60 total 150, not 120.
                SectionLabel("${entries.size} entries · ${TimeUtils.formatDurationShort(entries.sumOf { it.timeSpent.coerceAtLeast(0L) })}")
            }
            val state = timesheetsState
            // allEntries comes only from Success, so it is always empty while loading, and the
            // spinner shows. Error wins over the empty message. Otherwise, an empty result says
            // whether there are no entries at all or just none in the period.
            when {
                state is Resource.Loading && allEntries.isEmpty() -> item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                state is Resource.Error -> item {
                    AceCard(Modifier.fillMaxWidth()) { Text(state.message, color = MaterialTheme.colorScheme.error) }
                }
                entries.isEmpty() -> item {
                    AceCard(Modifier.fillMaxWidth()) {
                        Text(
                            if (allEntries.isEmpty()) "No entries yet. Log time to see it here." else "No entries in this period.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            // Keys are built from each entry's id. LazyColumn rejects duplicate keys, so ids must
            // be unique within entries.
            items(
                count = entries.size,
                key = ItemKeyLookup({ it.id }, entries),
                contentType = ItemContentTypeLookup(ItemsDefaultContentType, entries),
                itemContent = itemContent.content
            )
        }
    }

    // The card's delete handler only sets entryToDelete. Confirming clears it before calling
    // deleteTimesheet, so the dialog closes at once, and the outcome comes back through
    // deleteState.
    entryToDelete.value?.let { entry ->
        AceAlertDialog(
            onDismissRequest = { entryToDelete.value = null },
            title = { Text("Delete entry?") },
            text = { Text("Delete the ${entry.category} entry of ${entry.startDate} ${entry.startTime}? This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = {
                    entryToDelete.value = null
                    viewModel.deleteTimesheet(entry.id)
                }) { Text("Delete", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { entryToDelete.value = null }) { Text("Cancel") } }
        )
    }

    // Without the platform default width, the dialog can cover the whole screen instead of a
    // centred window.
    fullScreenImageUrl.value?.let { url ->
        Dialog(
            onDismissRequest = { fullScreenImageUrl.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // Tapping anywhere, or back, closes the photo.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { fullScreenImageUrl.value = null },
                contentAlignment = Alignment.Center
            ) {
                // Fit shows the whole photo, letterboxed on the black background, rather than
                // cropping it as the form preview does.
                AsyncImage(
                    model = url,
                    contentDescription = "Full screen photo",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
