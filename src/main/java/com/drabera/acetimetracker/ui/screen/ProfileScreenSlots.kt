/*
 * Holds the fixed pieces of a profile screen's header and edit button, each built once as a val so
 * callers pass the same lambda instance into a slot. Colors and typography are read from
 * MaterialTheme when a lambda runs, so each follows the theme in scope at its call site.
 */
package com.drabera.acetimetracker.ui.screen

import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowLeft
import com.adamglin.phosphoricons.regular.PencilSimple
import com.adamglin.phosphoricons.regular.User

// Shared, capture-free composable lambdas used by the profile screen.
internal object ProfileScreenSlots {
  /**
   * The explicit bold weight overrides the weight carried by the titleMedium style.
   */
  internal val titleText: @Composable () -> Unit = {
    Text(
      text = "My Profile",
      color = MaterialTheme.colorScheme.onSurface,
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }

  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = PhosphorIcons.Regular.ArrowLeft,
      contentDescription = "Back",
      modifier = Modifier.size(size = 22.dp),
      tint = MaterialTheme.colorScheme.onSurface
    )
  }

  /**
   * The Box centers the icon inside whatever size the caller gives it; the white tint stays fixed
   * across color schemes.
   */
  internal val avatar: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
      Icon(
        imageVector = PhosphorIcons.Regular.User,
        contentDescription = "Avatar",
        modifier = Modifier.size(size = 54.dp),
        tint = Color.White
      )
    }
  }

  /**
   * The RowScope receiver limits use to row-shaped slots such as button content. Icon and Text set
   * no color, so both take the surrounding content color.
   */
  internal val editProfileButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
      imageVector = PhosphorIcons.Regular.PencilSimple,
      contentDescription = null,
      modifier = Modifier.size(size = 18.dp)
    )
    Spacer(modifier = Modifier.width(width = 8.dp))
    Text(
      text = "Edit Profile Details",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium
    )
  }
}
