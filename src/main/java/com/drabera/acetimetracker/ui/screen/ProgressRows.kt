package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.drabera.acetimetracker.data.model.Category
import com.drabera.acetimetracker.ui.theme.AceRed
import java.util.Locale

/** A category colour such as "#DC2626"; a missing or bad value falls back to the brand red. */
fun parseHexColor(hex: String?): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(AceRed)

/** Hours with one decimal, as the reports write them: 7.5f reads "7.5 h". */
fun formatHours(hours: Float): String = String.format(Locale.getDefault(), "%.1f h", hours)

/** A category's name and colour, its hours against its goal, and a bar filled toward the goal. */
@Composable
fun CategoryProgressRow(category: Category, hoursTracked: Float, modifier: Modifier = Modifier) {
    val color = parseHexColor(category.colorHex)
    // Only a positive goal counts, as for "Goals met".
    val goal = category.goal?.takeIf { it > 0f }
    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(color))
            Spacer(Modifier.width(8.dp))
            Text(category.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                if (goal != null) "${formatHours(hoursTracked)} / ${formatHours(goal)}" else formatHours(hoursTracked),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(
            progress = { if (goal != null) hoursTracked / goal else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = color,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}
