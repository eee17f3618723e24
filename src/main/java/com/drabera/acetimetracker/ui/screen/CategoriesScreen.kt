/*
 * Shows a category list with add and edit forms and a delete confirmation, all driven by Resource
 * values and callbacks supplied by the caller. CategoriesScreen keeps three pieces of local state:
 * whether the add form is open, the category being edited and the category waiting for delete
 * confirmation. It hands the last two to the per-item content as MutableState holders so that a
 * card can set them directly. Both forms use CategoryFormDialog, which parses hour fields with
 * hoursOrNull and validates them before calling onSave. A save's Success closes the matching form,
 * and onResetSaveState is called whenever a form opens or closes so that an old result cannot leak
 * into the next one.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Check
import com.adamglin.phosphoricons.regular.Folder
import com.adamglin.phosphoricons.regular.Plus
import com.adamglin.phosphoricons.regular.Star
import com.adamglin.phosphoricons.regular.Trash
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.ui.components.AceAlertDialog
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.IconBadge
import com.drabera.acetimetracker.ui.theme.AccentAmber
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.ui.viewmodel.CategoryValidation
import com.drabera.acetimetracker.util.Resource

/** The colours offered for a category, first one the default (the view model's red). */
private val categoryColors = listOf("#DC2626", "#F97316", "#F59E0B", "#10B981", "#2563EB", "#6366F1", "#475569")

/**
 * The category list in the order given (favourites first), with add / edit forms and a delete
 * confirmation. A null list state shows progress like Loading.
 */
@Composable
fun CategoriesScreen(
    categoriesState: Resource<List<Category>>?,
    addCategoryState: Resource<String>?,
    onBack: () -> Unit,
    onAddCategory: (name: String, description: String, goal: Float?, minGoal: Float?, maxGoal: Float?, colorHex: String) -> Unit,
    onDeleteCategory: (Category) -> Unit,
    updateCategoryState: Resource<Unit>?,
    favoriteIds: Set<String>,
    onUpdateCategory: (Category) -> Unit,
    onToggleFavorite: (Category) -> Unit,
    onResetSaveState: () -> Unit,
) {
    // Plain remember, not rememberSaveable, so an open form or a pending delete is lost if the
    // screen is recreated.
    var showAddForm by remember { mutableStateOf(false) }
    // These are kept as MutableState holders rather than delegated vars so the same objects can be
    // passed to CategoryItemContent, where a card tap or a delete tap writes them.
    val selectedCategoryForDetails: MutableState<Category?> = remember { mutableStateOf(null) }
    val categoryToDelete: MutableState<Category?> = remember { mutableStateOf(null) }
    // Read once per composition so the edit effect key, the dialog key and the onSave copy below
    // all see the same category.
    val editing = selectedCategoryForDetails.value

    // A save's Success closes its form; the result is then cleared so it can't close the next one.
    LaunchedEffect(addCategoryState) {
        // The showAddForm check means a Success that arrives while the form is closed is left
        // alone rather than reset. The effect is keyed only on the state, so opening the form over
        // an unchanged Success does not relaunch it.
        if (addCategoryState is Resource.Success && showAddForm) {
            showAddForm = false
            onResetSaveState()
        }
    }
    LaunchedEffect(updateCategoryState) {
        // This mirrors the add case: the edit form closes only if a category is being edited when
        // the update's Success arrives.
        if (updateCategoryState is Resource.Success && selectedCategoryForDetails.value != null) {
            selectedCategoryForDetails.value = null
            onResetSaveState()
        }
    }
    // A card tap opens the edit form without a callback, so a stale result is cleared here.
    LaunchedEffect(editing?.documentId) {
        // When editing goes back to null the key changes too, but nothing is reset because the
        // dismiss and success paths already call onResetSaveState themselves.
        if (editing != null) onResetSaveState()
    }

    // The FAB's onClick resets before it opens the form, so an Error left over from an earlier
    // save is not shown in the fresh add form.
    Scaffold(
        topBar = { AceTopBar(title = "Categories", onBack = onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = {
                    onResetSaveState()
                    showAddForm = true
                },
                containerColor = AceRed,
                contentColor = Color.White,
            ) {
                // The null contentDescription keeps the icon silent for screen readers, leaving
                // the "Add category" text as the button's label.
                Icon(PhosphorIcons.Regular.Plus, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Add category", fontWeight = FontWeight.Bold)
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Null is grouped with Loading, so until the first result arrives the screen shows a
            // spinner rather than an empty state.
            when (categoriesState) {
                null, is Resource.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = AceRed,
                )
                is Resource.Error -> Text(
                    categoriesState.message,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(24.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
                is Resource.Success -> {
                    // Items are rendered in the order this list arrives. Any favourite-first
                    // sorting happens before the list reaches this screen.
                    val categories = categoriesState.data
                    // An empty Success gets an explanatory card instead of an empty LazyColumn.
                    if (categories.isEmpty()) {
                        AceCard(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text("No categories yet", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Add a category to group your tracked time and set goals for it.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    } else {
                        // The two MutableState holders are not keys because they are remembered
                        // and stay the same objects across recompositions. A new list, a new
                        // favourite set or a new toggle callback rebuilds the item content.
                        val itemContent = remember(categories, favoriteIds, onToggleFavorite) {
                            CategoryItemContent(categories, favoriteIds, onToggleFavorite, selectedCategoryForDetails, categoryToDelete)
                        }
                        // The bottom padding keeps the last card clear of the add button.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Each row's key comes from the category's documentId.
                            // DefaultItemContentType returns null for every item, so all rows
                            // share one content type and can reuse each other's compositions.
                            items(
                                count = categories.size,
                                key = ItemKeyLookup({ it.documentId }, categories),
                                contentType = ItemContentTypeLookup(DefaultItemContentType, categories),
                            ) { index ->
                                with(itemContent) { Content(index) }
                            }
                        }
                    }
                }
            }
        }
    }

    // The add form starts with no initial category and passes the form values straight to
    // onAddCategory.
    if (showAddForm) {
        CategoryFormDialog(
            title = "New category",
            initial = null,
            saveState = addCategoryState,
            onDismiss = {
                showAddForm = false
                onResetSaveState()
            },
            onSave = onAddCategory,
        )
    }

    // A non-null editing value opens the edit form. Setting it back to null, either by dismissing
    // or by a successful update, removes the form.
    if (editing != null) {
        // Keyed on the category, so another card's tap starts from that category's values.
        key(editing.documentId) {
            // The edit form shows updateCategoryState, so it shows only update progress and
            // errors, never add ones.
            CategoryFormDialog(
                title = "Edit category",
                initial = editing,
                saveState = updateCategoryState,
                onDismiss = {
                    selectedCategoryForDetails.value = null
                    onResetSaveState()
                },
                onSave = { name, description, goal, minGoal, maxGoal, colorHex ->
                    onUpdateCategory(
                        editing.copy(
                            name = name,
                            description = description,
                            goal = goal,
                            minGoal = minGoal,
                            maxGoal = maxGoal,
                            colorHex = colorHex,
                        )
                    )
                },
            )
        }
    }

    // The confirm button clears the holder before calling onDeleteCategory, so the dialog closes
    // at once. The captured category is still the one passed to the callback.
    categoryToDelete.value?.let { category ->
        AceAlertDialog(
            onDismissRequest = { categoryToDelete.value = null },
            title = { Text("Delete category?") },
            text = { Text("\"${category.name}\" will be deleted.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        categoryToDelete.value = null
                        onDeleteCategory(category)
                    },
                ) { Text("Delete", color = AceRed, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { categoryToDelete.value = null }) { Text("Cancel") }
            },
        )
    }
}

/** One category in its colour with name, description and goals, a favourite toggle and delete. */
@Composable
fun CategoryCard(
    category: Category,
    onCardClick: () -> Unit,
    onDeleteClick: () -> Unit,
    isFavorite: Boolean,
    onFavoriteClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The card's colour comes from the category's stored hex string and is used for the badge and
    // the goals line.
    val color = parseHexColor(category.colorHex)
    // Unset goals are left out; a category without any says so.
    val goals = listOfNotNull(
        category.goal?.let { "Goal ${formatHours(it)}" },
        category.minGoal?.let { "Min ${formatHours(it)}" },
        category.maxGoal?.let { "Max ${formatHours(it)}" },
    ).joinToString("  •  ").ifEmpty { "No goals set" }

    // Clipping before clickable keeps the press ripple inside the 16 dp rounded corners. The 4 dp
    // end padding, smaller than the start padding, leaves the right edge to the two icon buttons.
    AceCard(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onCardClick),
        contentPadding = PaddingValues(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
    ) {
        // Badge, text column, favourite button and delete button sit in one row, with the text
        // column taking whatever width is left.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 40 dp badge is tinted with the category's own colour, so cards with different
            // colours are easy to tell apart.
            IconBadge(icon = PhosphorIcons.Regular.Folder, accentColor = color, size = 40.dp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column only the remaining width, so a long name is
            // ellipsized instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    category.name,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank description adds no line, so the goals line moves up under the name.
                if (category.description.isNotBlank()) {
                    Text(
                        category.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The small gap separates the goals line from whichever text sits above it.
                Spacer(Modifier.height(2.dp))
                // For example, a category with goal and maxGoal set but no minGoal shows "Goal …
                // •  Max …", using formatHours output. With none set it shows "No goals set".
                Text(goals, color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
            // The tint and the spoken description both follow isFavorite, so the star's look and
            // its label switch together.
            IconButton(onClick = onFavoriteClick) {
                Icon(
                    PhosphorIcons.Regular.Star,
                    contentDescription = if (isFavorite) "Remove ${category.name} from favourites" else "Add ${category.name} to favourites",
                    tint = if (isFavorite) AccentAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(20.dp),
                )
            }
            // The delete button calls onDeleteClick, which the caller maps to asking for
            // confirmation rather than deleting right away.
            IconButton(onClick = onDeleteClick) {
                Icon(
                    PhosphorIcons.Regular.Trash,
                    contentDescription = "Delete ${category.name}",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}

/**
 * The add / edit form. Goal fields are checked as text first (a blank field means no target);
 * the save state's Error shows under the fields and Loading disables Save.
 */
@Composable
private fun CategoryFormDialog(
    title: String,
    initial: Category?,
    saveState: Resource<*>?,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, goal: Float?, minGoal: Float?, maxGoal: Float?, colorHex: String) -> Unit,
) {
    // Every field is seeded from initial only on first composition. The key(editing.documentId)
    // around the edit form is what reseeds the fields for a different category.
    var name by remember { mutableStateOf(initial?.name.orEmpty()) }
    var description by remember { mutableStateOf(initial?.description.orEmpty()) }
    // For example, a goal of 5f starts as "5" and 2.5f as "2.5", while a null goal leaves the
    // field empty.
    var goal by remember { mutableStateOf(hoursText(initial?.goal)) }
    var minGoal by remember { mutableStateOf(hoursText(initial?.minGoal)) }
    var maxGoal by remember { mutableStateOf(hoursText(initial?.maxGoal)) }
    // A new category starts on the first palette colour. An existing category keeps its stored
    // colour even if that colour is not in the palette.
    var colorHex by remember { mutableStateOf(initial?.colorHex ?: categoryColors.first()) }
    var inputError by remember { mutableStateOf<String?>(null) }
    // While the save is loading, Save is disabled and shows a small spinner instead of its label.
    val saving = saveState is Resource.Loading
    // A local validation error takes priority over the save state's Error, so only one message is
    // shown at a time.
    val error = inputError ?: (saveState as? Resource.Error)?.message
    // One KeyboardOptions value is shared by the three hour fields. The decimal keyboard does not
    // stop the user from typing other text.
    val hoursKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal)

    // The Column scrolls so that the fields, palette and error stay reachable when the dialog is
    // short on height.
    AceAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The name is passed through unchecked; this form only validates the goal fields.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Description is left multi-line, unlike the other fields.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // Hour fields hold raw text until Save, so partial input like "2." can be typed
                // without being rejected mid-edit.
                OutlinedTextField(
                    value = goal,
                    onValueChange = { goal = it },
                    label = { Text("Goal (hours)") },
                    singleLine = true,
                    keyboardOptions = hoursKeyboard,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Min and max share one row, each taking half of the width.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = minGoal,
                        onValueChange = { minGoal = it },
                        label = { Text("Min hours") },
                        singleLine = true,
                        keyboardOptions = hoursKeyboard,
                        modifier = Modifier.weight(1f),
                    )
                    // Max goes through the same text-to-hours path as min and goal.
                    OutlinedTextField(
                        value = maxGoal,
                        onValueChange = { maxGoal = it },
                        label = { Text("Max hours") },
                        singleLine = true,
                        keyboardOptions = hoursKeyboard,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Label for the swatch row below.
                Text("Colour", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                // The swatch row scrolls sideways in case the seven 32 dp swatches and their gaps
                // are wider than the dialog.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The comparison ignores case, so a stored "#dc2626"-style lowercase value
                    // still marks its swatch as selected.
                    categoryColors.forEach { hex ->
                        val selected = hex.equals(colorHex, ignoreCase = true)
                        // Clipping to a circle before the background and border makes both round.
                        // Tapping a swatch only changes local state until Save.
                        Box(
                            modifier = Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(parseHexColor(hex))
                                .border(2.dp, if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent, CircleShape)
                                .clickable { colorHex = hex },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A white check is drawn only on the selected swatch, and its
                            // description lets screen readers announce the selection.
                            if (selected) {
                                Icon(PhosphorIcons.Regular.Check, contentDescription = "Selected colour", tint = Color.White, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
                // The error appears below the palette, inside the scrolling column.
                if (error != null) {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    inputError = CategoryValidation.goalInputError(goal, minGoal, maxGoal)
                    if (inputError == null) {
                        // The goal texts are validated first, and only when that returns no error
                        // are they parsed and sent. A blank field becomes null, meaning no target.
                        onSave(name, description, hoursOrNull(goal), hoursOrNull(minGoal), hoursOrNull(maxGoal), colorHex)
                    }
                },
            ) {
                // The spinner takes the place of the label while the button is disabled.
                if (saving) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = AceRed)
                } else {
                    // Otherwise the button shows its normal label in the accent red.
                    Text("Save", color = AceRed, fontWeight = FontWeight.Bold)
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** A blank field means no target. */
private fun hoursOrNull(text: String): Float? = text.takeIf { it.isNotBlank() }?.trim()?.toFloatOrNull()

/** Whole hours show without a decimal point ("5", "2.5"); no goal shows an empty field. */
private fun hoursText(hours: Float?): String = when {
    // Null maps to an empty field rather than "null" or "0".
    hours == null -> ""
    // A whole number such as 5f has no remainder, so it prints as "5" instead of "5.0". 2.5f falls
    // through to toString and prints as "2.5".
    hours % 1f == 0f -> hours.toInt().toString()
    else -> hours.toString()
}
