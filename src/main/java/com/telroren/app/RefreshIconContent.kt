/*
 * Draws the rounded refresh icon, tinted brandMuted while refreshing is true and brandLilac
 * otherwise; the flag is fixed at construction.
 */
package com.telroren.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class RefreshIconContent(private val refreshing: Boolean) {
  @Composable
  fun Content() {
    Icon(
      imageVector = Icons.Rounded.Refresh,
      contentDescription = w(
        "Wetter aktualisieren",
        "Refresh weather"
      ),
      tint = if (refreshing) brandMuted else brandLilac
    )
  }
}
