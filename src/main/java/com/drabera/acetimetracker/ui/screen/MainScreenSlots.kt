/*
 * Holds fixed pieces of main-screen UI as composable lambdas stored in vals of a single object, so
 * every caller gets the same lambda instance. The main screen passes them into slots: the app bar
 * title and menu icon, button contents, the log-out entry, and the log-out confirmation dialog.
 * None of them takes parameters or holds state. Theme colours and typography are read only when a
 * lambda runs, so they follow whatever MaterialTheme encloses the call site. The lambdas with a
 * RowScope receiver can only be invoked inside a Row-like scope, such as a button's content slot.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.CaretRight
import com.adamglin.phosphoricons.regular.List
import com.adamglin.phosphoricons.regular.Play
import com.adamglin.phosphoricons.regular.Plus
import com.adamglin.phosphoricons.regular.SignOut
import com.drabera.acetimetracker.R
import com.drabera.acetimetracker.ui.theme.AceRed

/**
 * Composable content that never captures state, shared as single instances
 * by the main screen.
 */
internal object MainScreenSlots {
// ---------------------------------------------------------------------------
// Top App Bar
// ---------------------------------------------------------------------------

    // App logo followed by the two-tone "Ace" / "TimeTracker" name.
    internal val appBarTitle: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo has no content description because the name beside it already gives the
            // text that accessibility services read.
            Image(
                painter = painterResource(R.drawable.ace_mark),
                contentDescription = null,
                modifier = Modifier.size(30.dp),
            )
            // The 8dp gap sits only between the logo and the name; the two words that follow have
            // no spacer, so they read as one word.
            Spacer(Modifier.width(8.dp))
            // Both words use titleMedium, so they match in size; only the weight and colour
            // change, giving Black weight in AceRed against Bold in onSurface.
            Text(
                "Ace",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
                color = AceRed,
            )
            // onSurface keeps this half readable in both light and dark colour schemes, while the
            // "Ace" half stays AceRed in both.
            Text(
                "TimeTracker",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }

    /**
     * Unlike the other icons here, this one has no text beside it, so its content description is
     * the only label accessibility services can read.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.List,
            contentDescription = "Open menu",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

// ---------------------------------------------------------------------------
// Session actions
// ---------------------------------------------------------------------------

    internal val startSessionButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Play,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Start session", fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
    }

    /**
     * This matches the start button's layout (16dp icon, 6dp gap, single line) but uses SemiBold
     * instead of Bold. With softWrap off and maxLines of 1, a narrow button cuts the label off
     * rather than wrapping it.
     */
    internal val addTimeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Plus,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("Add time", fontWeight = FontWeight.SemiBold, softWrap = false, maxLines = 1)
    }

// ---------------------------------------------------------------------------
// Categories
// ---------------------------------------------------------------------------

    internal val createCategoryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Create category")
    }

    /**
     * Only the text is coloured primary. The caret has no tint, so it takes the content colour of
     * the enclosing container and can differ from the text.
     */
    internal val seeAllButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "See all",
            color = MaterialTheme.colorScheme.primary,
        )
        Icon(
            imageVector = PhosphorIcons.Regular.CaretRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }

// ---------------------------------------------------------------------------
// Log out entry
// ---------------------------------------------------------------------------

    internal val logOutEntryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.SignOut,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The label and the icon above both use colorScheme.error, so the entry reads as a destructive
     * action.
     */
    internal val logOutEntryLabel: @Composable () -> Unit = {
        Text(
            "Log out",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
        )
    }

// ---------------------------------------------------------------------------
// Log Out Confirmation Dialog
// ---------------------------------------------------------------------------

    internal val logOutDialogIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.SignOut,
            contentDescription = null,
        )
    }

    /**
     * The title and body text set no style, so the dialog container supplies their typography.
     */
    internal val logOutDialogTitle: @Composable () -> Unit = {
        Text("Log out?")
    }

    /**
     * This is the only text here that explains a consequence of the action.
     */
    internal val logOutDialogText: @Composable () -> Unit = {
        Text("You'll need to sign in again to see your sessions.")
    }

    /**
     * Cancel keeps the button's default colour, which sets it apart from the error-coloured
     * confirm label.
     */
    internal val logOutDialogCancel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The error colour repeats the log-out entry's styling, marking this as the destructive
     * choice.
     */
    internal val logOutDialogConfirm: @Composable RowScope.() -> Unit = {
        Text("Log out", color = MaterialTheme.colorScheme.error)
    }
}
