package com.telroren.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.telroren.app.i18n.AppLanguage
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import org.json.JSONObject

object WeatherBackground {
    const val WORK = "weather-warnings"

    /** Starts the periodic warning check, or cancels it when no saved place has a minimum above 0. */
    fun schedule(context: Context) {
        val work = WorkManager.getInstance(context)
        if (WeatherSnapshots(context).saved().none { it.minimumWarning > 0 }) {
            work.cancelUniqueWork(WORK)
            return
        }
        val request = PeriodicWorkRequestBuilder<WarningCheckWorker>(30, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves a running schedule alone: each run reads the saved places and minimums anew.
        work.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Fetches each watched saved place, stores the forecast and announces current warnings that
     * cover the place at or above its minimum, each once. A failed fetch throws.
     */
    suspend fun check(context: Context) {
        val server = WeatherPreferences(context).settings.first().server
        val snapshots = WeatherSnapshots(context)
        val seen = context.getSharedPreferences("warning_notifications", Context.MODE_PRIVATE)
        for ((place, minimum) in snapshots.saved().filter { it.minimumWarning > 0 }) {
            val forecast = WeatherGateway.forecast(server, place, AppLanguage.current)
            snapshots.write(place, forecast)
            val feed = forecast.optJSONObject("warnings")
            val warnings = currentWarningItems(feed?.optJSONArray("items"), Instant.now()).filter {
                it.optInt("level") >= minimum && containsPlace(it, place, feed?.optJSONObject("regions"))
            }
            val notified = seen.getStringSet(place.key, null).orEmpty()
            val posted = warnings.filter { warningId(it) !in notified && WarningNotification.post(context, place, it) }
            // Only warnings still current stay recorded, so the record doesn't grow without end.
            val current = warnings.map(::warningId).toSet()
            seen.edit().putStringSet(place.key, notified.intersect(current) + posted.map(::warningId)).apply()
        }
    }

    /** The feed's id, or for warnings without one, what tells them apart: headline, onset and area. */
    fun warningId(warning: JSONObject): String =
        warning.optString("id").ifBlank { listOf("headline", "onset", "area").joinToString("|") { warning.optString(it) } }
}

/** Runs [WeatherBackground.check]; a failed check is retried while the run attempt count is below 2. */
class WarningCheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = try {
        WeatherBackground.check(applicationContext)
        Result.success()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (runAttemptCount < 2) Result.retry() else Result.failure()
    }
}

object WarningNotification {
    const val CHANNEL = "warnings"
    const val EXTRA_WARNING_PLACE = "com.telroren.app.WARNING_PLACE"

    /** Returns false when notifications are off, so the warning is announced on a later check. */
    fun post(context: Context, place: Place, warning: JSONObject): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, w("Wetterwarnungen", "Weather alerts"), NotificationManager.IMPORTANCE_HIGH)
        )
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (manager.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // The tap opens the Alerts tab on this place.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_WARNING_PLACE, place.key)
        // One request code per place keeps each place's extra apart.
        val pending = PendingIntent.getActivity(
            context,
            place.key.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // One id per place and warning, so several warnings stand side by side.
        manager.notify(
            (place.key + WeatherBackground.warningId(warning)).hashCode(),
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(warning.optString("headline").ifBlank { w("Wetterwarnung", "Weather warning") })
                .setContentText(listOf(place.name, warning.optString("area")).filter(String::isNotBlank).joinToString(" · "))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
        )
        return true
    }
}
