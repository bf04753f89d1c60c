package com.telroren.app.updates

import android.content.Context
import java.io.File

class UpdateEngine(private val context: Context) {
    val installedCode: Long get() = TODO()
    val lastCheck: Long get() = TODO()
    suspend fun check(server: String, channel: String): ReleaseInfo = TODO()
    suspend fun download(server: String, release: ReleaseInfo, onProgress: (Float) -> Unit): File = TODO()
    fun verifyApk(file: File, release: ReleaseInfo) {
        TODO()
    }
}
