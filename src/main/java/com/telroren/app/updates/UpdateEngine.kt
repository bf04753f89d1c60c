package com.telroren.app.updates

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UpdateEngine(private val context: Context) {
    private val prefs = context.getSharedPreferences("updates", Context.MODE_PRIVATE)
    val installedCode: Long get() = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    val lastCheck: Long get() = prefs.getLong("lastCheck", 0)

    suspend fun check(server: String, channel: String): ReleaseInfo = withContext(Dispatchers.IO) {
        val envelope = fetch(server, "/updates/$channel/latest.json").use { it.body!!.string() }
        val release = ReleaseVerifier.verify(envelope, Base64.getDecoder().decode(PUBLIC_KEY), context.packageName, channel)
        // Only a check that produced a verified release counts as the last check.
        prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply()
        release
    }

    suspend fun download(server: String, release: ReleaseInfo, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "update.apk")
        fetch(server, release.path).use { response ->
            response.body!!.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        // Lets the view model's cancel stop the copy between reads.
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        onProgress((done.toFloat() / release.size).coerceAtMost(1f))
                    }
                }
            }
        }
        // A file that fails the check is not kept for a later install.
        try { verifyApk(file, release) } catch (error: Exception) { file.delete(); throw error }
        file
    }

    fun verifyApk(file: File, release: ReleaseInfo) {
        require(file.length() == release.size) { "Size differs from the signed manifest" }
        require(ReleaseVerifier.sha256(file.readBytes()) == release.sha256) { "SHA-256 differs from the signed manifest" }
    }

    private fun fetch(server: String, path: String): Response {
        val response = client.newCall(Request.Builder().url(server.trimEnd('/') + path).build()).execute()
        if (!response.isSuccessful) { response.close(); throw UpdateServerException(response.code) }
        return response
    }

    companion object {
        private val client = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

        /** The update signing key's public half (X.509 DER, Base64); release manifests must verify with it. */
        const val PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEArMzPalWakvIJmuwWusxKkQb0iE85xc2ELASQoRjEcinD/QTOirPK40LLbbMarAwz9GLqB/O9NwGQZYM9xhNfBGwmmhd6xJiRzo47GQnwnvRkZfRuDmJrY0ChqlRrECIR5tbBS0DGdwzVbqapI6mTnrpbzx1WIKlpeWl3aqVtPy9kQgNbpd6sSwSF37jNkrpbKgB5uBd3UXVHu8RHM9R0c3ftRnLsZKYqjso0Bd3iioRnysA35b4zkv2URFNvbWEKFU4gtpwbpmLY8KnUAOmJAdVG2tMCF9Ul2/3Li7aWfEvUjvfRkbFZVJYKV59rSPjLeFEvC99Z0oqVmzqfS8CUS7BqxvEzrLMpsZ8dRKy+Q6xXSkxMaGRQfZYUM3h5r3x9WDI9o6pMDO6d/rwnoZzhy8bV+8XOUi0Jo29TJY+01fx0eiOWfyesjxOq8kHTJ3xFphOsCTDBY5wga0FaOBOwLbD6xA1MoGgbx94F71URbIj79RV5wjBqS0Bq20YVMfNJAgMBAAE="
    }
}
