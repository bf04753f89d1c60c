/*
 * Runs the app's self-update: it checks a server and channel for the latest release, downloads and
 * verifies the APK, hands it to Android's PackageInstaller, and schedules periodic background
 * checks. Every status the UI sees passes through one MutableStateFlow of UpdateState, changed
 * with copy so that fields not named keep their values. Check and download share the single
 * operation job, so at most one of them runs at a time. Install is guarded by the installing flag
 * instead. The server and channel behind a ready file are remembered, so download, install and
 * automatic re-check rather than act on a release fetched for other settings.
 */
package com.telroren.app.updates

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.telroren.app.TelroRenApp
import com.telroren.app.WeatherSettings
import com.telroren.app.i18n.tr
import com.telroren.app.w
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UpdateViewModel(app: Application) : AndroidViewModel(app) {
    private val engine = UpdateEngine(app)
    /**
     * Seeding lastChecked from the engine shows the previous check time before any new check runs.
     */
    private val mutable = MutableStateFlow(UpdateState(lastChecked = engine.lastCheck))
    val state: StateFlow<UpdateState> = mutable.asStateFlow()
    val installedCode: Long get() = engine.installedCode
    /**
     * Server the ready file was downloaded from. It is set only after a successful download and
     * compared against the current settings in install and automatic.
     */
    private var readyBase: String? = null
    private var operation: Job? = null
    /**
     * Server and channel pair of the most recent check, used to spot a repeated check for the same
     * target.
     */
    private var checkTarget: Pair<String, String>? = null
    fun check(settings: WeatherSettings) {
        val target = settings.updateServer to settings.updateChannel
        // While an operation is active, a download in progress or a check for the same pair ends
        // this call. Only a check for a different pair is cancelled and replaced. For example, if
        // a check of channel stable is running and the user picks beta, the stable check is
        // cancelled.
        if (operation?.isActive == true) {
            if (!state.value.checking || checkTarget == target) return
            operation?.cancel()
        }
        checkTarget = target
        operation = viewModelScope.launch {
            // Release and ready are cleared at the start, so a result from earlier settings can't
            // be downloaded or installed during the new check.
            mutable.update { it.copy(checking = true, release = null, ready = null, message = null) }
            try {
                val latest = engine.check(settings.updateServer, settings.updateChannel)
                // A release is offered only when its versionCode is strictly greater than the
                // installed one. An equal code counts as up to date.
                mutable.update {
                    it.copy(
                        checking = false,
                        release = latest,
                        message = if (latest.versionCode > installedCode) tr("New version available.") else tr("You're up to date."),
                        lastChecked = engine.lastCheck,
                    )
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                // Cancellation was rethrown just above, so a check replaced at the cancel call
                // shows no error. HTTP 404 means the channel has no release, other server statuses
                // show their code, and an IOException means the server could not be reached.
                val message = when {
                    error is UpdateServerException && error.status == 404 -> w("Für diesen Kanal wurde keine Version veröffentlicht.", "No release has been published for this channel.")
                    error is UpdateServerException -> w("Updateserver meldet HTTP ${error.status}. Bitte später erneut versuchen.", "Update server returned HTTP ${error.status}. Try again later.")
                    error is IOException -> w("Updateserver nicht erreichbar. Verbindung prüfen und erneut versuchen.", "Could not reach the update server. Check your connection and try again.")
                    else -> tr("Could not verify an update. Check the server connection or try again later.")
                }
                mutable.update { it.copy(checking = false, message = message) }
            }
        }
    }
    fun download(settings: WeatherSettings) {
        // An active check or download blocks a new download.
        if (operation?.isActive == true) return
        val release = state.value.release ?: return
        // If the channel changed since the release was fetched, a fresh check runs instead of a
        // download.
        if (release.channel != settings.updateChannel) { check(settings); return }
        if (settings.wifiOnlyUpdates && getApplication<Application>().getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered) {
            mutable.update { it.copy(message = tr("Updates are limited to unmetered Wi-Fi. Connect to Wi-Fi or change this preference.")) }
            return
        }
        operation = viewModelScope.launch {
            mutable.update { it.copy(progress = 0f, ready = null, message = tr("Downloading and verifying…")) }
            try {
                // Each progress value reported by the engine is pushed straight into the state.
                val file = engine.download(settings.updateServer, release) { progress -> mutable.update { it.copy(progress = progress) } }
                readyBase = settings.updateServer
                mutable.update { it.copy(ready = file, progress = null, message = tr("Verified and ready to install.")) }
            } catch (error: CancellationException) {
                // The message is set before rethrowing, so the coroutine still ends as cancelled.
                mutable.update { it.copy(progress = null, message = tr("Download cancelled. You can retry.")) }
                throw error
            } catch (error: Exception) {
                mutable.update { it.copy(progress = null, message = tr("Download or verification failed. The update was not installed; retry the download.")) }
            }
        }
    }
    /**
     * Only a check or a download can be cancelled here, because install is never stored in
     * operation.
     */
    fun cancel() { operation?.cancel() }
    fun install(settings: WeatherSettings, launch: (Intent) -> Unit) {
        val app = getApplication<Application>()
        val release = state.value.release ?: return
        val file = state.value.ready ?: return
        // A file downloaded for another server or channel is not installed. A new check runs
        // instead.
        if (readyBase != settings.updateServer || release.channel != settings.updateChannel) { check(settings); return }
        // Without the unknown-sources permission, this opens the settings page for this package
        // and stops. The user must tap Install again afterwards.
        if (!app.packageManager.canRequestPackageInstalls()) {
            mutable.update { it.copy(message = tr("Allow TelroRen to install updates in Android settings, then tap Install again.")) }
            launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}")))
            return
        }
        if (state.value.installing) return
        (app as TelroRenApp).installationPending = true
        viewModelScope.launch {
            mutable.update { it.copy(installing = true) }
            try {
                withContext(Dispatchers.IO) {
                    // The file is verified against the release again just before installing,
                    // because it sat on disk since the download.
                    engine.verifyApk(file, release)
                    val installer = app.packageManager.packageInstaller
                    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                        setAppPackageName(app.packageName)
                        setSize(file.length())
                        // On API 31 and later, user confirmation is requested explicitly for the
                        // install.
                        if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                    }
                    // The session id also serves as the PendingIntent request code, so each
                    // session gets its own PendingIntent.
                    val id = installer.createSession(params)
                    try {
                        // The APK is streamed into the session as base.apk and synced to disk
                        // before commit.
                        installer.openSession(id).use { session ->
                            FileInputStream(file).use { input -> session.openWrite("base.apk", 0, file.length()).use { output -> input.copyTo(output); session.fsync(output) } }
                            val action = Intent(app, UpdateResultActivity::class.java)
                            val options = android.app.ActivityOptions.makeBasic()
                            // Let the installer's result intent start UpdateResultActivity from the background
                            when {
                                Build.VERSION.SDK_INT >= 36 -> options.setPendingIntentCreatorBackgroundActivityStartMode(4)
                                Build.VERSION.SDK_INT >= 34 -> @Suppress("DEPRECATION") options.setPendingIntentCreatorBackgroundActivityStartMode(android.app.ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                            }
                            // FLAG_MUTABLE is needed so the installer can add its result extras to
                            // the intent that opens UpdateResultActivity.
                            session.commit(PendingIntent.getActivity(app, id, action, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE, options.toBundle()).intentSender)
                        }
                    } catch (error: Exception) {
                        // On any failure after the session is created, the session is abandoned
                        // rather than left open. The error is then rethrown to the outer handler.
                        installer.abandonSession(id)
                        throw error
                    }
                }
                // Reaching this line only means the session was committed. The install outcome
                // arrives later through UpdateResultActivity.
                mutable.update { it.copy(installing = false, message = tr("Waiting for Android installation approval…")) }
            } catch (error: Exception) {
                app.installationPending = false
                mutable.update { it.copy(installing = false, message = tr("Could not start installation. Your existing app and data are unchanged.")) }
            }
        }
    }
    fun automatic(settings: WeatherSettings) {
        val work = WorkManager.getInstance(getApplication<Application>())
        if (settings.autoUpdates) {
            // Fifteen minutes is WorkManager's minimum periodic interval. The check runs only when
            // a network is connected.
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // The unique name with the UPDATE policy updates any existing schedule rather than
            // adding a second one.
            work.enqueueUniquePeriodicWork("update-check", ExistingPeriodicWorkPolicy.UPDATE, request)
            // An immediate check runs unless a ready file already matches the current server and
            // channel.
            if (state.value.ready == null || readyBase != settings.updateServer || state.value.release?.channel != settings.updateChannel) check(settings)
        } else {
            work.cancelUniqueWork("update-check")
            // Turning automatic updates off also removes any update notification still showing.
            UpdateNotification.clear(getApplication<Application>())
        }
    }
}
