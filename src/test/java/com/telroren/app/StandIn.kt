package com.telroren.app

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.telroren.standin.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/** One stand-in server per test JVM; its warning feed file and release folder are shared. */
object StandIn {
    val warnings: File = File.createTempFile("warnings", ".json").apply { writeText("{}") }
    val releases: File = Files.createTempDirectory("releases").toFile()
    val server by lazy { StandInServer(warnings, releases).start() }
}

/** Points the stored settings at the stand-in before the app starts. */
class StandInRule(private val settings: (WeatherSettings) -> WeatherSettings = { it }) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The factory singleton keeps the first test's Application, and with it that test's
        // stored data, for every later view model in this JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        StandIn.warnings.writeText("{}")
        runBlocking {
            val url = StandIn.server.url
            WeatherPreferences(context).save(settings(WeatherSettings(server = url, updateServer = url)))
        }
    }
}
