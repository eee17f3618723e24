/*
 * Holds ready-made composable lambdas for login and password-reset UI: text labels, tinted
 * Phosphor icons and richer button or card content. They are vals on an object, so each is built
 * once and every read returns the same instance. Callers pass them into component slots. The
 * receiver type of each lambda limits which slots accept it: plain lambdas fit label or icon
 * parameters, RowScope ones fit button content, and the ColumnScope one fits column-style content.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.Envelope
import com.adamglin.phosphoricons.regular.Lightning
import com.adamglin.phosphoricons.regular.Lock
import com.drabera.acetimetracker.ui.theme.AceRed

// Shared composable lambdas used by the login screen and its reset-password dialog.
internal object LoginScreenSlots {
    /**
     * Plain no-receiver lambda, the shape taken by text field label slots.
     */
    val emailLabel: @Composable () -> Unit = { Text("Email Address") }
    /**
     * Icon is fixed at 20dp and tinted AceRed, matching the password icon so both fields look
     * alike.
     */
    val emailIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Envelope,
            contentDescription = "Email Icon",
            modifier = Modifier.size(20.dp),
            tint = AceRed
        )
    }
    val passwordLabel: @Composable () -> Unit = { Text("Password") }
    val passwordIcon: @Composable () -> Unit = {
        Icon(
            imageVector = PhosphorIcons.Regular.Lock,
            contentDescription = "Password Icon",
            modifier = Modifier.size(20.dp),
            tint = AceRed
        )
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this can be passed
     * directly as button content.
     */
    val forgotPasswordText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Forgot password?",
            color = AceRed,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * Builds its own full-width Row with 16dp padding, so the host only supplies a ColumnScope
     * container such as a card.
     */
    val demoLoginContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // At 28dp this icon is larger than the 20dp field icons, so it reads as the lead
            // element of the demo prompt.
            Icon(
                imageVector = PhosphorIcons.Regular.Lightning,
                contentDescription = "Test Login",
                modifier = Modifier.size(28.dp),
                tint = AceRed
            )
            // Adds a fixed 10dp gap between the icon and the two-line text column.
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Explore the demo",
                    color = AceRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The colour comes from MaterialTheme at composition time, so it follows whichever
                // colour scheme is active.
                Text(
                    text = "Try sample projects and time entries. No account needed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    val signUpText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign Up",
            color = AceRed,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    /**
     * No receiver, so it fits dialog title slots rather than button content.
     */
    val resetPasswordTitle: @Composable () -> Unit = { Text(text = "Reset Password", fontWeight = FontWeight.Bold) }
    /**
     * Has the same text as emailLabel but is a separate instance, so editing one does not change
     * the other.
     */
    val resetEmailLabel: @Composable () -> Unit = { Text("Email Address") }
    /**
     * This and cancelText take RowScope receivers, so they fit button content slots such as dialog
     * confirm and dismiss buttons.
     */
    val sendResetLinkText: @Composable RowScope.() -> Unit = { Text("Send Reset Link") }
    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
