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

/**
 * Fixed slot contents for the registration form: field labels, leading icons, the demo card body
 * and the sign-in label. None holds state, so one instance of each is reused.
 */
object ComposableSingletonsRegistrationScreen {
    /**
     * Built once and shared rather than recreated on each recomposition. The first argument serves
     * as this lambda's composition group key. false marks it untracked, which holds because the
     * body reads no changing value.
     */
    internal val `lambda$-1754145626`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1754145626,
        false,
        @Composable {
            Text(text = "Email Address")
        }
    ) as @Composable () -> Unit
    internal val `lambda$-88284504`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -88284504,
        false,
        @Composable {
            // Field icons share a 20.dp size and the AceRed tint, so all three inputs match.
            Icon(
                imageVector = PhosphorIcons.Regular.Envelope, // Use PhosphorIcons
                contentDescription = "Email Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$-18112369`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -18112369,
        false,
        @Composable {
            Text(text = "Password")
        }
    ) as @Composable () -> Unit
    internal val `lambda$-1148375535`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        -1148375535,
        false,
        @Composable {
            Icon(
                imageVector = PhosphorIcons.Regular.Lock, // Use PhosphorIcons
                contentDescription = "Password Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    ) as @Composable () -> Unit
    internal val `lambda$1402677934`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        1402677934,
        false,
        @Composable {
            Text(text = "Confirm Password")
        }
    ) as @Composable () -> Unit
    internal val `lambda$272414768`: @Composable () -> Unit = androidx.compose.runtime.internal.composableLambdaInstance(
        272414768,
        false,
        @Composable {
            // Same Lock image as the password field. Only contentDescription differs, which lets
            // screen readers tell the two fields apart.
            Icon(
                imageVector = PhosphorIcons.Regular.Lock, // Use PhosphorIcons
                contentDescription = "Confirm Password Icon",
                modifier = Modifier.size(20.dp), // Adjust size as needed
                tint = AceRed
            )
        }
    ) as @Composable () -> Unit
    // Content of the demo-login card. Plain lambdas here: Kotlin's cast to a receiver lambda type checks the
    // arity, and a composableLambdaInstance reports 2 (no receiver), which fails the cast when the class loads.
    internal val `lambda$-20991082`: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // At 28.dp this icon is larger than the 20.dp field icons.
                Icon(
                    imageVector = PhosphorIcons.Regular.Lightning,
                    contentDescription = "Test Login",
                    tint = AceRed,
                    modifier = Modifier.size(28.dp)
                )
                // A 10.dp gap between the icon and the text column.
                Spacer(modifier = Modifier.width(10.dp))
                // Stacks the title above the description, so both sit to the right of the icon.
                // The Row centres the pair vertically against it.
                Column {
                    androidx.compose.material3.Text(
                        text = "Explore the demo",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Bold,
                        color = AceRed
                    )
                    // Uses onSurfaceVariant rather than AceRed, so only the title carries the
                    // accent colour.
                    androidx.compose.material3.Text(
                        text = "Try sample projects and time entries. No account needed.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant // Secondary text
                    )
                }
            }
        }
    // Label of the sign-in text button
    internal val `lambda$1739367463`: @Composable RowScope.() -> Unit = {
            Text(
                text = "Sign In",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = AceRed
            )
        }
}
