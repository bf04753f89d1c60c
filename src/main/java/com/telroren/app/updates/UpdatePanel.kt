package com.telroren.app.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telroren.app.WeatherSettings
import com.telroren.app.brandBackground
import com.telroren.app.i18n.tr
import com.telroren.app.i18n.trf
import com.telroren.app.violet

@Composable
fun UpdatePanel(s: WeatherSettings, u: UpdateState, updater: UpdateViewModel, onSave: (WeatherSettings) -> Unit) {
    val context = LocalContext.current
    val installed = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    var notes by remember(u.release) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(trf("Installed: %s", installed ?: updater.installedCode))
        Text(tr("Update server") + ": " + s.updateServer, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("stable" to tr("Stable"), "beta" to tr("Beta")).forEach { (value, label) ->
                FilterChip(s.updateChannel == value, { onSave(s.copy(updateChannel = value)) }, label = { Text(label) }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = violet, selectedLabelColor = brandBackground))
            }
        }
        UpdateSwitch(tr("Automatic checks"), s.autoUpdates) { onSave(s.copy(autoUpdates = it)) }
        UpdateSwitch(tr("Wi-Fi only"), s.wifiOnlyUpdates) { onSave(s.copy(wifiOnlyUpdates = it)) }
        Button({ updater.check(s) }, enabled = !u.checking, colors = ButtonDefaults.buttonColors(containerColor = violet, contentColor = brandBackground)) { Text(if (u.checking) tr("Checking…") else tr("Check for updates")) }
        // Download and install are offered only for a release newer than the installed app.
        u.release?.takeIf { it.versionCode > updater.installedCode }?.let { release ->
            Text(trf("Version %s · %s MB", release.versionName, trf("%.1f", release.size / 1048576.0)), style = MaterialTheme.typography.titleSmall)
            if (release.notes.isNotBlank()) {
                TextButton({ notes = !notes }) { Text(if (notes) tr("Hide release notes") else tr("Release notes")) }
                if (notes) Text(release.notes, style = MaterialTheme.typography.bodySmall)
            }
            val progress = u.progress
            when {
                progress != null -> { LinearProgressIndicator({ progress }, Modifier.fillMaxWidth()); OutlinedButton(updater::cancel) { Text(tr("Cancel download")) } }
                u.ready != null -> Button({ updater.install(s) { context.startActivity(it) } }, enabled = !u.installing) { Text(if (u.installing) tr("Preparing installer…") else tr("Install update")) }
                else -> OutlinedButton({ updater.download(s) }) { Text(tr("Download update")) }
            }
        }
        u.message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
private fun UpdateSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
    Text(label)
    Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = violet, checkedThumbColor = brandBackground))
}

@Composable
fun UpdateDialog(settings: WeatherSettings, state: UpdateState, updater: UpdateViewModel, onSave: (WeatherSettings) -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(tr("Close")) } },
        title = { Text(tr("Updates")) },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) { UpdatePanel(settings, state, updater, onSave) } },
    )
}
