/*
 * Supplies fixed composable slot lambdas for a sign-up form: plain labels for three fields,
 * matching leading icons, the body of a demo-login card and a sign-in button label. Each value is
 * a val in an object, so each lambda is built once and the same instance is handed out on every
 * recomposition. The two scoped lambdas need a ColumnScope or RowScope receiver, so callers must
 * invoke them inside matching containers.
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

object RegistrationScreenSlots {
    /**
     * No style is passed to Text, so the label takes whatever text style the field rendering this
     * slot provides.
     */
    internal val emailLabel: @Composable () -> Unit = {
            Text(text = "Email Address")
        }
    /**
     * Size is fixed at 20dp and the tint is set explicitly to AceRed, so the icon does not follow
     * the content colour its container provides.
     */
    internal val emailIcon: @Composable () -> Unit = {
            Icon(
                imageVector = PhosphorIcons.Regular.Envelope, // Use PhosphorIcons
                contentDescription = "Email Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    internal val passwordLabel: @Composable () -> Unit = {
            Text(text = "Password")
        }
    /**
     * Uses the same Lock image as confirmPasswordIcon; the two differ only in contentDescription,
     * which is what screen readers announce.
     */
    internal val passwordIcon: @Composable () -> Unit = {
            Icon(
                imageVector = PhosphorIcons.Regular.Lock, // Use PhosphorIcons
                contentDescription = "Password Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    internal val confirmPasswordLabel: @Composable () -> Unit = {
            Text(text = "Confirm Password")
        }
    internal val confirmPasswordIcon: @Composable () -> Unit = {
            Icon(
                imageVector = PhosphorIcons.Regular.Lock, // Use PhosphorIcons
                contentDescription = "Confirm Password Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    // Content of the demo-login card.
    internal val demoLoginContent: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Drawn at 28dp, larger than the 20dp field icons, as the leading element of the
                // row.
                Icon(
                    imageVector = PhosphorIcons.Regular.Lightning,
                    contentDescription = "Test Login",
                    tint = AceRed,
                    modifier = Modifier.size(28.dp)
                )
                // Puts a 10dp gap between the icon and the text column.
                Spacer(modifier = Modifier.width(10.dp))
                // Stacks the title over the description; because the row uses Arrangement.Center,
                // the icon, spacer and this column are centred together as one group when they are
                // narrower than the row.
                Column {
                    Text(
                        text = "Explore the demo",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = AceRed
                    )
                    // Uses the theme's onSurfaceVariant rather than AceRed so the description
                    // reads as secondary to the red title and follows the active colour scheme.
                    Text(
                        text = "Try sample projects and time entries. No account needed.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant // Secondary text
                    )
                }
            }
        }
    // Label of the sign-in text button
    internal val signInText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sign In",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = AceRed
            )
        }
}
