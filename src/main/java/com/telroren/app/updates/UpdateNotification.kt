/*
 * Posts one "update available" notification that opens MainActivity with EXTRA_OPEN_UPDATES set,
 * and announces each release version at most once per channel and server pair. It first makes sure
 * the channel exists. It then returns silently if notifications are disabled, the channel is
 * muted, or POST_NOTIFICATIONS is not granted on API 33+. Only after that does it compare the
 * release against the stored highest version. The version is stored only once notify has been
 * called, and clear cancels the notification by the same ID.
 */
package com.telroren.app.updates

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
import com.telroren.app.MainActivity
import com.telroren.app.i18n.tr
import com.telroren.app.i18n.trf

object UpdateNotification {
    const val CHANNEL = "updates"
    const val EXTRA_OPEN_UPDATES = "com.telroren.app.OPEN_UPDATES"
    private const val ID = 100

    fun post(context: Context, release: ReleaseInfo, server: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Calling this with an existing channel ID does not reset the user's importance setting,
        // so the muted check below still sees a channel the user switched off.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Updates"), NotificationManager.IMPORTANCE_DEFAULT)
        )
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val channel = manager.getNotificationChannel(CHANNEL)
        if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return
        if (Build.VERSION.SDK_INT >= 33 &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Remembers the highest version already announced per channel and server
        val seen = context.getSharedPreferences("update_notifications", Context.MODE_PRIVATE)
        val key = "${release.channel}:$server"
        // A missing key reads as 0, so any positive versionCode is announced the first time. With
        // 6 stored under "stable:server", a release with versionCode 6 is skipped and 7 is posted.
        if (release.versionCode <= seen.getLong(key, 0L)) return

        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_OPEN_UPDATES, true)
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // its extras instead of creating a new one per post.
        val pending = PendingIntent.getActivity(
            context,
            ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Reusing ID replaces any update notification already shown, so at most one is visible at
        // a time.
        manager.notify(
            ID,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(tr("Update available"))
                .setContentText(trf("Version %s", release.versionName.take(40)))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build(),
        )
        // Because this runs after the permission and channel checks, a release skipped while
        // notifications were blocked stays unrecorded and can still be announced later.
        seen.edit().putLong(key, release.versionCode).apply()
    }

    /**
     * Only removes the visible notification; the stored versions stay, so a dismissed release is
     * not announced again.
     */
    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID)
    }
}
