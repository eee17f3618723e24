/*
 * Stores the About screen's fixed composable content as lambdas in object fields, so each is
 * created once and reused. The logo lambda draws the app mark in a 112 dp box with 14 dp padding
 * on every side, which leaves an 84 dp image area. The card lambda runs inside a caller's
 * ColumnScope and lays out an icon row, a 12 dp gap and the description. The two preview lambdas
 * render AboutScreen with an empty back callback. No lambda reads outside state, so they can be
 * invoked in any order.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Target
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.ui.components.IconBadge
import com.drabera.acetimetracker.ui.theme.AceRed

// Shared, non-capturing composable content used by the About screen and its previews.
object AboutScreenSlots {
    // App logo shown at the top of the About screen.
    internal val appLogo: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ace_mark),
            contentDescription = "AceTimeTracker logo",
            modifier = Modifier.size(112.dp).padding(14.dp),
        )
    }

    // Body of the introduction card: icon and headline, followed by the description.
    internal val introCardContent: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row's vertical centering lines this 36 dp badge up with the middle of the
            // headline text.
            IconBadge(
                PhosphorIcons.Regular.Target,
                AceRed,
                size = 36.dp,
            )
            // This 12 dp horizontal gap matches the 12 dp vertical gap between the row and the
            // description.
            Spacer(Modifier.width(12.dp))
            // Bold weight is passed separately and overrides the weight that titleMedium would
            // otherwise supply.
            Text(
                "Small sessions, real progress",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.height(12.dp))
        Text(
            "AceTimeTracker helps you turn personal goals into steady, repeatable effort. Whether it's studying, reading, training or a side project, start a timer or log a session, then watch your hours add up against the goals you set.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 22.sp,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    // Preview content with a no-op back action.
    internal val previewContent: @Composable () -> Unit = {
        AboutScreen({})
    }

    /**
     * Renders the same content as the first preview lambda, and its empty back callback does
     * nothing when invoked.
     */
    internal val darkPreviewContent: @Composable () -> Unit = {
        AboutScreen({})
    }
}
