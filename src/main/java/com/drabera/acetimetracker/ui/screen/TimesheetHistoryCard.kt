/*
 * Draws one timesheet entry as a card: a header with the category and short duration, a date and
 * time line, an optional description and photo, then a right-aligned row of edit, track-again and
 * delete buttons. It holds no state and only reads the entry. Every tap goes straight to the
 * matching callback, with no confirmation step here.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.PencilSimple
import com.adamglin.phosphoricons.regular.Play
import com.adamglin.phosphoricons.regular.Trash
import com.drabera.acetimetracker.data.model.TimesheetEntry
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.theme.AccentEmerald
import com.drabera.acetimetracker.util.TimeUtils

/**
 * One history entry: category, dates and times, duration, description and photo, with edit,
 * track-again and delete actions. TimesheetItemContent calls it positionally with its click handlers.
 */
@Composable
fun TimesheetHistoryCard(
    entry: TimesheetEntry,
    onImageClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onEditClick: () -> Unit,
    onRepeatClick: () -> Unit,
) {
    AceCard(Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the category take the free width, which pushes the duration to the
            // right edge.
            Text(
                entry.category,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The duration comes from TimeUtils.formatDurationShort applied to entry.timeSpent.
            Text(
                TimeUtils.formatDurationShort(entry.timeSpent),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
        }
        // A blank endDate falls into the same-day form, which still prints endTime as stored.
        Spacer(Modifier.height(4.dp))
        // Same-day entries show the date once; entries past midnight show both ends in full.
        Text(
            if (entry.endDate.isNotBlank() && entry.endDate != entry.startDate) {
                "${entry.startDate} ${entry.startTime} → ${entry.endDate} ${entry.endTime}"
            } else {
                "${entry.startDate} · ${entry.startTime} – ${entry.endTime}"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // isNotBlank skips a description made only of whitespace, along with its spacer.
        if (entry.description.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(entry.description, style = MaterialTheme.typography.bodyMedium)
        }
        // Tapping the photo opens it full screen.
        if (entry.imageUrl.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // imageUrl is checked with isNotEmpty, so any non-empty string gets an image slot.
            // Crop fills the full-width, 140.dp-high box and cuts off the overflow. clip comes
            // before clickable, so the tap ripple keeps the rounded corners.
            AsyncImage(
                model = entry.imageUrl,
                contentDescription = "Photo attached to ${entry.category} entry",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onImageClick)
            )
        }
        // Arrangement.End groups the three buttons at the right, in the order edit, track again,
        // delete.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            IconButton(onClick = onEditClick) {
                Icon(PhosphorIcons.Regular.PencilSimple, "Edit entry", Modifier.size(20.dp))
            }
            IconButton(onClick = onRepeatClick) {
                Icon(PhosphorIcons.Regular.Play, "Track again", Modifier.size(20.dp), tint = AccentEmerald)
            }
            // Delete takes the theme's error colour and track-again takes AccentEmerald, while
            // edit keeps the default tint.
            IconButton(onClick = onDeleteClick) {
                Icon(
                    PhosphorIcons.Regular.Trash,
                    "Delete entry",
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
