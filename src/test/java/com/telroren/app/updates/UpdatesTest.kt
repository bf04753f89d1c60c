package com.telroren.app.updates

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.DelegatingWorkerFactory
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.sun.net.httpserver.HttpServer
import com.telroren.app.MainActivity
import com.telroren.app.StandIn
import com.telroren.app.StandInRule
import com.telroren.app.TelroRenApp
import com.telroren.app.WeatherPreferences
import com.telroren.app.WeatherSettings
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * The lambda changes the rule's starting settings by turning automatic updates off.
     */
    @get:Rule(order = 0) val standIn = StandInRule { it.copy(autoUpdates = false) }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<TelroRenApp>()
    private val url get() = StandIn.server.url

    /**
     * listFiles gives null when the folder does not exist yet, so nothing is deleted then.
     */
    @Before fun cleanReleases() { StandIn.releases.listFiles()?.forEach { it.deleteRecursively() } }

    /**
     * The file goes to "<channel>/<code>.apk", and an optional "<code>.json" sidecar sits next to
     * it.
     */
    private fun release(channel: String, code: Int, sidecar: String? = null) = File(StandIn.releases, "$channel/$code.apk").apply {
        parentFile!!.mkdirs()
        // Seeding with the version code gives the same 3,000 bytes each time for a given code.
        writeBytes(Random(code).nextBytes(3000))
        sidecar?.let { File(parentFile, "$code.json").writeText(it) }
    }

    /**
     * Waits up to 20 seconds until at least one node matches; onAllNodes does not fail while none
     * exist.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = waitFor(hasText(text, substring = true))
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for state set off the main thread by idling the main looper between checks, so posted
     * work runs. It throws IllegalStateException after 20 seconds.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "Timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    /** A release manifest for com.telroren.app 2 on stable, changed by [change], signed with [key]. */
    private fun envelope(key: PrivateKey, change: (JSONObject) -> Unit = {}): String {
        // Builds a valid stable manifest for version 2. The sha256 is 64 lowercase hex characters
        // and the path matches channel and version; the verifier test below breaks one field at a
        // time.
        val payload = JSONObject().put("packageId", "com.telroren.app").put("versionCode", 2).put("versionName", "1.1").put("minSdk", 26)
            .put("size", 3000).put("sha256", "ab".repeat(32)).put("certificateSha256", "cd".repeat(32)).put("channel", "stable")
            .put("path", "/updates/stable/2/app.apk").put("notes", "").put("publishedAt", "2025-01-01T00:00:00Z").also(change).toString().toByteArray()
        // Signs the exact payload bytes, so any change to the payload after signing breaks
        // verification.
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(payload) }.sign()
        // Both the payload and the signature travel base64-encoded inside the envelope.
        return JSONObject().put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", Base64.getEncoder().encodeToString(signature)).toString()
    }

    @Test
    fun settingsPanelChecksDownloadsAndInstalls() {
        // Only version 1 is published, which the test expects to report as up to date.
        release("stable", 1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Settings").performClick()
            click("Check for updates"); waitText("You're up to date.")
            click("Beta"); waitFor(hasText("Beta") and isSelected())
            click("Check for updates"); waitText("No release has been published for this channel.")
            click("Stable"); waitFor(hasText("Stable") and isSelected())
            // The sidecar supplies the version name and notes shown in the dialog.
            val apk = release("stable", 2, """{"versionName": "1.1", "notes": "Faster radar"}""")
            val good = apk.readBytes()
            click("Check for updates"); waitText("New version available.")
            // 3,000 bytes is 0.003 MB, shown with one decimal as 0.0 MB.
            compose.onNodeWithText("Version 1.1 · 0.0 MB").assertExists()
            click("Release notes"); compose.onNodeWithText("Faster radar").assertExists()
            // This is refused because Wi-Fi-only is on and Robolectric's network is metered.
            click("Download update"); waitText("Updates are limited to unmetered Wi-Fi.")
            click("Wi-Fi only"); waitFor(hasText("Wi-Fi only") and isOff())
            // Reversing the bytes keeps the size but changes the content, so verification fails;
            // the next line restores the file.
            apk.writeBytes(good.reversedArray())
            click("Download update"); waitText("Download or verification failed.")
            apk.writeBytes(good)
            click("Download update"); waitText("Verified and ready to install.")
            // With unknown-source installs disallowed, the app opens the system screen that lets
            // the user allow them.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
            click("Install update"); waitText("Allow TelroRen to install updates")
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            click("Install update"); waitText("Waiting for Android installation approval…")
            // Robolectric's installer accepts the committed session at once and starts UpdateResultActivity.
            val outcome = shadowOf(app).nextStartedActivity
            assertEquals(UpdateResultActivity::class.java.name, outcome.component?.className)
        }
    }

    @Test
    fun workerNotificationOpensUpdatesDialog() {
        runBlocking { WeatherPreferences(app).save(WeatherSettings(server = url, updateServer = url, autoUpdates = true)) }
        release("stable", 2)
        // The notification permission is granted so the worker is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Runs every task synchronously. The progress and foreground updaters throw, so the test
        // fails if the worker uses either.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, { it.run() }, Dispatchers.Default,
            WorkManagerTaskExecutor { it.run() }, DelegatingWorkerFactory(), { _, _, _ -> error("No progress") }, { _, _, _ -> error("No foreground") },
        )
        assertEquals(ListenableWorker.Result.success(), runBlocking { UpdateCheckWorker(app, params).doWork() })
        // single() fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Opening MainActivity with the notification's intent must show the updates dialog.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            waitText("New version available.")
            compose.onNodeWithText("Close").assertExists()
        }
    }

    @Test
    fun installerSuccessReachesMainActivity() {
        // Marks an install as pending, so the result activity has a flag to clear.
        app.installationPending = true
        val result = Intent(app, UpdateResultActivity::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        Robolectric.buildActivity(UpdateResultActivity::class.java, result).setup()
        assertFalse(app.installationPending)
        // The result activity must have started MainActivity, which shows the success toast.
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            compose.waitForIdle()
            assertEquals("Update installed successfully.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun verifierAcceptsOnlyThisPackageChannelAndPathSignedWithTheKey() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // By default verifies against the test key, package com.telroren.app and the stable
        // channel.
        fun verify(envelope: String, key: ByteArray = keys.public.encoded, channel: String = "stable") = ReleaseVerifier.verify(envelope, key, "com.telroren.app", channel)
        assertEquals(2L, verify(envelope(keys.private)).versionCode)
        // The app's own key refuses a manifest signed with another key.
        assertThrows(IllegalArgumentException::class.java) { verify(envelope(keys.private), Base64.getDecoder().decode(UpdateEngine.PUBLIC_KEY)) }
        // Pairs the signature of the version 2 payload with a version 3 payload, so the signature
        // no longer matches.
        val tampered = JSONObject(envelope(keys.private)).put("payload", JSONObject(envelope(keys.private) { it.put("versionCode", 3) }).getString("payload"))
        assertThrows(IllegalArgumentException::class.java) { verify(tampered.toString()) }
        // Each change is correctly signed yet must be refused: another package, a path not
        // matching channel and version, zero size, uppercase hash, empty version name, or minSdk
        // 0.
        listOf<(JSONObject) -> Unit>(
            { it.put("packageId", "com.other.app") }, { it.put("path", "/updates/stable/3/app.apk") }, { it.put("size", 0) },
            { it.put("sha256", "AB".repeat(32)) }, { it.put("versionName", "") }, { it.put("minSdk", 0) },
        ).forEach { change -> assertThrows(IllegalArgumentException::class.java) { verify(envelope(keys.private, change)) } }
        // A manifest for stable is refused when the beta channel is asked for.
        assertThrows(IllegalArgumentException::class.java) { verify(envelope(keys.private), channel = "beta") }
        // Nightly is refused even when the manifest's channel and path agree with it.
        assertThrows(IllegalArgumentException::class.java) { verify(envelope(keys.private) { it.put("channel", "nightly").put("path", "/updates/nightly/2/app.apk") }, channel = "nightly") }
        // Any exception is accepted for an unparseable date.
        assertThrows(Exception::class.java) { verify(envelope(keys.private) { it.put("publishedAt", "yesterday") }) }
        // A 128,001-character input must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { verify(" ".repeat(128001)) }
    }

    @Test
    fun viewModelTellsCheckFailuresApartAndRefusesMeteredOrStaleDownloads() {
        // The handler reads reply at request time, so reassigning it changes the next response; an
        // empty body is sent with length -1, meaning no body.
        var reply = 500 to ByteArray(0)
        // Port 0 lets the system pick a free port.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.sendResponseHeaders(reply.first, if (reply.second.isEmpty()) -1 else reply.second.size.toLong()); exchange.responseBody.use { it.write(reply.second) } }
            start()
        }
        val vm = UpdateViewModel(app)
        fun settings(server: String, channel: String = "stable", wifiOnly: Boolean = true) = WeatherSettings(server = server, updateServer = server, updateChannel = channel, wifiOnlyUpdates = wifiOnly)
        // Starts a check, waits until checking is false, then returns the message.
        fun check(server: String): String? { vm.check(settings(server)); await { !vm.state.value.checking }; return vm.state.value.message }
        try {
            val otherUrl = "http://127.0.0.1:${other.address.port}/"
            assertEquals("Update server returned HTTP 500. Try again later.", check(otherUrl))
            // A well-formed envelope signed with an unknown key must give the verification
            // message, not the HTTP one.
            reply = 200 to envelope(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private).toByteArray()
            assertEquals("Could not verify an update. Check the server connection or try again later.", check(otherUrl))
            // The test expects nothing to listen on loopback port 9, so the connection fails.
            assertEquals("Could not reach the update server. Check your connection and try again.", check("http://127.0.0.1:9/"))
        } finally { other.stop(0) }
        release("stable", 2)
        assertEquals("New version available.", check(url))
        assertTrue(vm.state.value.lastChecked > 0)
        // Robolectric's active network is mobile, so metered.
        vm.download(settings(url))
        // No wait is needed here, because the metered refusal is set before download returns.
        assertEquals("Updates are limited to unmetered Wi-Fi. Connect to Wi-Fi or change this preference.", vm.state.value.message)
        // With Wi-Fi-only off, the beta channel fails only for having no release.
        vm.download(settings(url, channel = "beta", wifiOnly = false))
        await { !vm.state.value.checking }
        assertEquals("No release has been published for this channel.", vm.state.value.message)
        val progress = mutableListOf<Float>()
        val release = runBlocking { UpdateEngine(app).check(url, "stable") }
        runBlocking { UpdateEngine(app).download(url, release) { progress += it } }
        // The progress callback ends at 1, meaning complete.
        assertEquals(1f, progress.last())
    }
}
