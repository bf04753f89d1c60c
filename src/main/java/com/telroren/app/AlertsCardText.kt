/*
 * Holds one fixed string and draws it as plain text inside a column.
 */
package com.telroren.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class AlertsCardText(private val text: String) {
  @Composable
  fun ColumnScope.Content() {
    Text(text)
  }
}
