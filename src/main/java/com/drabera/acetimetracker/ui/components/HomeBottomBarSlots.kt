/*
 * Keeps the home bottom bar's icon and label slots and its preview content as composable lambdas
 * in one object, so each lambda is created once and the same instance is returned on every read.
 * Each icon is drawn at 24dp from the Phosphor regular set, and both labels use labelMedium. The
 * preview entries place a HomeBottomBar on a Surface filled with the theme background colour, with
 * an empty onNavigate so taps change nothing.
 */
package com.drabera.acetimetracker.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ChartLineUp
import com.adamglin.phosphoricons.regular.FileText
import com.adamglin.phosphoricons.regular.House
import com.adamglin.phosphoricons.regular.Timer

internal object HomeBottomBarSlots {
    /**
     * contentDescription is null, so screen readers skip this icon, and any spoken name must come
     * from text placed beside it.
     */
    internal val todayIcon: @Composable () -> Unit = {
        Icon(
                imageVector = PhosphorIcons.Regular.House,
                contentDescription = null,
                modifier = Modifier.size(24.dp))
    }
    /**
     * Bold weight sets this label apart from the Timer label, which uses Medium with the same
     * labelMedium style.
     */
    internal val todayLabel: @Composable () -> Unit = {
        Text(
                text = "Today",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium)
    }
    internal val timerIcon: @Composable () -> Unit = {
        Icon(
                imageVector = PhosphorIcons.Regular.Timer,
                contentDescription = null,
                modifier = Modifier.size(24.dp))
    }
    internal val timerLabel: @Composable () -> Unit = {
        Text(
                text = "Timer",
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelMedium)
    }
    /**
     * Timesheet and reports have icons here but no label lambdas in this object.
     */
    internal val timesheetIcon: @Composable () -> Unit = {
        Icon(
                imageVector = PhosphorIcons.Regular.FileText,
                contentDescription = null,
                modifier = Modifier.size(24.dp))
    }
    internal val reportsIcon: @Composable () -> Unit = {
        Icon(
                imageVector =
                        PhosphorIcons.Regular.ChartLineUp,
                contentDescription = null,
                modifier = Modifier.size(24.dp))
    }
    internal val previewBar1: @Composable () -> Unit = {
        HomeBottomBar(onNavigate = {})
    }
    /**
     * The bar lambda is passed as the Surface content, so the bar draws over the theme background
     * rather than over whatever lies behind the preview.
     */
    internal val previewOnBackground1: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colorScheme
                .background, content = previewBar1)
    }
    internal val previewBar2: @Composable () -> Unit = {
        HomeBottomBar(onNavigate = {})
    }
    internal val previewOnBackground2: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colorScheme
                .background, content = previewBar2)
    }
    internal val previewBar3: @Composable () -> Unit = {
        HomeBottomBar(onNavigate = {})
    }
    internal val previewOnBackground3: @Composable () -> Unit = {
        Surface(color = MaterialTheme.colorScheme
                .background, content = previewBar3)
    }
}
