/*
 * Carries one release's manifest fields as built and checked by ReleaseVerifier.verify.
 */
package com.telroren.app.updates

data class ReleaseInfo(
    val packageId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val size: Long,
    val sha256: String,
    val certificateSha256: String,
    val channel: String,
    val path: String,
    val notes: String,
    val publishedAt: String,
)
