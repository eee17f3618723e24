/*
 * Builds the About screen: a scrollable column with a logo, the wordmark with the installed
 * version, a description card, four feature rows and a credit line, under a top bar whose back
 * action calls the supplied callback. The version is read once from the package manager and cached
 * per context. Each feature row is drawn by AboutFeatureRow, which pairs an icon badge with a
 * title and description inside a card. Two previews render the screen in the light and dark theme.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ChartPie
import com.adamglin.phosphoricons.regular.FileText
import com.adamglin.phosphoricons.regular.Folder
import com.adamglin.phosphoricons.regular.Timer
import com.drabera.acetimetracker.ui.components.AceCard
import com.drabera.acetimetracker.ui.components.AceTopBar
import com.drabera.acetimetracker.ui.components.IconBadge
import com.drabera.acetimetracker.ui.components.SectionLabel
import com.drabera.acetimetracker.ui.theme.AccentAmber
import com.drabera.acetimetracker.ui.theme.AccentBlue
import com.drabera.acetimetracker.ui.theme.AccentEmerald
import com.drabera.acetimetracker.ui.theme.AceRed
import com.drabera.acetimetracker.ui.theme.AceTimeTrackerTheme

@Composable
fun AboutScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Keying remember on context means the package info is read only on first composition or when
    // the context changes, not on every recomposition.
    val versionName = remember(context) {
        // Both failure paths fall back to the same value. If getPackageInfo throws, the catch
        // yields null, and if versionName itself is null, the elvis after the whole try expression
        // applies too, so either way the pill reads "Version 1.0".
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Throwable) {
            null
        } ?: "1.0"
    }

    // Modifier order matters in the Column below. innerPadding comes before background, so the
    // fill starts below the top bar. The 20dp padding comes after verticalScroll, so it sits
    // inside the scrolled content and moves with it rather than forming a fixed margin.
    Scaffold(
        topBar = { AceTopBar(title = "About", onBack = onBackClick) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // App logo card
            Surface(
                modifier = Modifier.padding(top = 8.dp),
                shape = RoundedCornerShape(28.dp),
                color = Color.White,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                // The logo content comes from AboutScreenSlots. The surrounding Surface always
                // gives it a white backing with a 28dp rounded outline, whatever the theme.
                AboutScreenSlots.appLogo()
            }

            // Wordmark + version pill
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                // The wordmark is two Text calls in one Row, so each half can take its own color
                // and weight while still reading as a single word.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ace", color = AceRed, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineMedium)
                    Text("TimeTracker", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                }
                Spacer(Modifier.height(6.dp))
                // A 100dp corner radius is more than half the pill's height, and Compose clamps
                // corner sizes, so the ends render fully round for any text length.
                Surface(
                    shape = RoundedCornerShape(100.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    Text(
                        "Version $versionName",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }

            // Description card
            AceCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                Text(
                    "Track how you spend your time better. Use the stopwatch or Pomodoro focus timer to log sessions with notes and photos, organise them into categories with daily/weekly/monthly goals and progress insights, then review and export your timesheet whenever you need a summary.",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            // Start alignment overrides the parent's centering, so the section label and feature
            // cards line up on the left edge. fillMaxWidth keeps that edge at the full content
            // width.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                SectionLabel(text = "What you can do")
                AboutFeatureRow(
                    icon = PhosphorIcons.Regular.Timer,
                    title = "Stopwatch & focus timer",
                    description = "Track live, or use Pomodoro rounds with built-in breaks.",
                    accentColor = AceRed
                )
                AboutFeatureRow(
                    icon = PhosphorIcons.Regular.FileText,
                    title = "Timesheet",
                    description = "Log past sessions with notes and an optional photo, then export them.",
                    accentColor = AccentBlue
                )
                AboutFeatureRow(
                    icon = PhosphorIcons.Regular.Folder,
                    title = "Categories & goals",
                    description = "Group your time and set target, minimum and maximum hours.",
                    accentColor = AccentAmber
                )
                AboutFeatureRow(
                    icon = PhosphorIcons.Regular.ChartPie,
                    title = "Progress insights",
                    description = "See weekly goal progress, streaks and where your time goes.",
                    accentColor = AccentEmerald
                )
            }

            // The parent Column already inserts 16dp between every child, so this 4dp spacer
            // yields a 36dp gap (16 + 4 + 16) above the credit line.
            Spacer(Modifier.height(4.dp))
            Text(
                "Made by Jordan Blake",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Renders one feature card. fillMaxWidth is chained onto the caller's modifier, so any passed
 * modifier is kept, but the card always spans the available width.
 */
@Composable
fun AboutFeatureRow(
    icon: ImageVector,
    title: String,
    description: String,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    AceCard(modifier = modifier.fillMaxWidth(), contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The accent color goes only to the badge. Title and description use theme colors, so
            // each row is told apart just by its icon.
            IconBadge(icon = icon, accentColor = accentColor, size = 40.dp)
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(
                    description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * The two previews force darkTheme off and on in the theme wrapper and pass a no-op back callback,
 * so both color schemes can be checked side by side.
 */
@Preview(showBackground = true)
@Composable
private fun AboutScreenPreview() {
    AceTimeTrackerTheme(darkTheme = false) {
        AboutScreen(onBackClick = {})
    }
}

@Preview(showBackground = true)
@Composable
private fun AboutScreenDarkPreview() {
    AceTimeTrackerTheme(darkTheme = true) {
        AboutScreen(onBackClick = {})
    }
}
