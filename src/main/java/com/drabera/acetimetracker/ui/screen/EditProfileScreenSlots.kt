/*
 * Holds fixed composable lambdas in top-level vals, each drawing one piece of an edit-profile
 * screen: a title, a back arrow, an avatar, field labels and leading icons. None takes parameters
 * or holds state, so callers can pass them straight into slot parameters of other composables.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowLeft
import com.adamglin.phosphoricons.regular.Envelope
import com.adamglin.phosphoricons.regular.User
import com.drabera.acetimetracker.ui.theme.AceRed

val titleText: @Composable () -> Unit = {
    Text(
        text = "Edit Profile",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The arrow has no click handling of its own, so whatever slot hosts it must supply the back
 * action.
 */
val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = PhosphorIcons.Regular.ArrowLeft,
        contentDescription = "Back",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}

/**
 * The Box centers the 54 dp icon only when the slot's constraints make the Box larger than the
 * icon.
 */
val avatar: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Icon(
            imageVector = PhosphorIcons.Regular.User,
            contentDescription = "Avatar",
            modifier = Modifier.size(54.dp),
            tint = Color.White
        )
    }
}

val displayNameLabel: @Composable () -> Unit = { Text("Display Name") }

/**
 * A null contentDescription makes screen readers skip this decorative icon, leaving the label to
 * describe the field.
 */
val userIcon: @Composable () -> Unit = {
    Icon(
        imageVector = PhosphorIcons.Regular.User,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AceRed
    )
}

val emailLabel: @Composable () -> Unit = { Text("Email Address") }

/**
 * Uses the same 18 dp size and AceRed tint as userIcon, so both field icons look alike.
 */
val envelopeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = PhosphorIcons.Regular.Envelope,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = AceRed
    )
}
