/*
 * Wraps the tab bar so that picking any tab stores its index and clears the highlighted warning,
 * so radar opened from the bar shows no warning left from an earlier alert tap.
 */
package com.telroren.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class WeatherAppTabBarContent(
    private val tab: MutableIntState,
    private val highlightedWarning: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke() {
        WeatherTabBar(
            selectedTab = tab.intValue,
            onSelect = { index ->
                tab.intValue = index
                highlightedWarning.value = null
            }
        )
    }
}
