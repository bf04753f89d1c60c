package com.telroren.app.updates

import androidx.compose.runtime.Composable
import com.telroren.app.WeatherSettings

@Composable
fun UpdatePanel(s: WeatherSettings, u: UpdateState, updater: UpdateViewModel, onSave: (WeatherSettings) -> Unit) {
    TODO()
}

@Composable
fun UpdateDialog(settings: WeatherSettings, state: UpdateState, updater: UpdateViewModel, onSave: (WeatherSettings) -> Unit, onClose: () -> Unit) {
    TODO()
}
