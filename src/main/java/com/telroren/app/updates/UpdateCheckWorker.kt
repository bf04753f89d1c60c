package com.telroren.app.updates

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.telroren.app.WeatherPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Background update check via [UpdateEngine]. Does nothing when automatic
 * updates are off. A failed check is retried while the run attempt count is
 * below 2, then reported as a failure.
 */
class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settings = WeatherPreferences(applicationContext).settings.first()
        // Returns success, not failure, so WorkManager does not retry.
        if (!settings.autoUpdates) return Result.success()

        return try {
            val engine = UpdateEngine(applicationContext)
            val manifest = engine.check(settings.updateServer, settings.updateChannel)
            // Re-read the settings; only notify if they did not change during the check.
            val fresh = WeatherPreferences(applicationContext).settings.first()
            if (fresh.autoUpdates &&
                fresh.updateServer == settings.updateServer &&
                fresh.updateChannel == settings.updateChannel
            ) {
                if (manifest.versionCode > engine.installedCode) {
                    UpdateNotification.post(applicationContext, manifest, settings.updateServer)
                } else {
                    // When no newer version exists, any earlier update notification is removed.
                    UpdateNotification.clear(applicationContext)
                }
            }
            Result.success()
        } catch (e: CancellationException) {
            // Rethrown so a stopped worker is not caught by the Exception branch below and turned
            // into a retry or failure.
            throw e
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and the third failed run
            // reports failure.
            if (runAttemptCount < 2) Result.retry() else Result.failure()
        }
    }
}
