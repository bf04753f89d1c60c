/*
 * Draws a toggle label in a row: hide-alerts wording while the shared expanded state is true,
 * show-alerts wording otherwise.
 */
package com.telroren.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class WarningGroupToggleText(private val expanded: MutableState<Boolean>) {
  @Composable
  fun RowScope.Content() {
    // Reading expanded.value here recomposes the label whenever the state changes.
    val (de, en) = if (expanded.value) {
      "Meldungen ausblenden" to "Hide alerts"
    } else {
      "Meldungen anzeigen" to "Show alerts"
    }
    Text(
      w(de, en)
    )
  }
}
