/*
 * Turns a signed update manifest into a ReleaseInfo. The envelope JSON holds a Base64 payload and
 * a Base64 signature. verifiedPayload checks an RSA SHA-256 signature over the raw payload bytes
 * before parsing them, and verify then rejects fields that do not match the expected package,
 * channel or allowed ranges. sha256 yields the 64-character lowercase hex form the manifest's
 * digest fields must use.
 */
package com.telroren.app.updates

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

object ReleaseVerifier {
    fun verifiedPayload(envelope: String, publicKey: ByteArray): JSONObject {
        // The size limit is checked before any JSON parsing or Base64 decoding.
        require(envelope.length <= 128000) { "Manifest too large" }
        val json = JSONObject(envelope)
        val payload = Base64.getDecoder().decode(json.getString("payload"))
        val signature = Base64.getDecoder().decode(json.getString("signature"))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKey)))
        verifier.update(payload)
        // The signature covers the exact decoded bytes, so the payload is only parsed as JSON
        // after it passes.
        require(verifier.verify(signature)) { "Release signature is invalid" }
        return JSONObject(String(payload, Charsets.UTF_8))
    }

    fun verify(envelope: String, publicKey: ByteArray, packageId: String, channel: String): ReleaseInfo {
        val manifest = verifiedPayload(envelope, publicKey)
        val versionCode = manifest.getLong("versionCode")
        // Any missing required field throws JSONException, while an absent notes field becomes an
        // empty string capped at 16000 characters.
        val release = ReleaseInfo(
            manifest.getString("packageId"),
            versionCode,
            manifest.getString("versionName"),
            manifest.getInt("minSdk"),
            manifest.getLong("size"),
            manifest.getString("sha256"),
            manifest.getString("certificateSha256"),
            manifest.getString("channel"),
            manifest.getString("path"),
            manifest.optString("notes").take(16000),
            manifest.getString("publishedAt"),
        )
        require(release.packageId == packageId && release.channel == channel)
        require(channel in setOf("stable", "beta"))
        require(versionCode > 0 && release.minSdk in 1..1000)
        require(release.versionName.length in 1..100)
        // The allowed size runs from 1 byte up to 512 MiB, which is 536870912 bytes.
        require(release.size in 1..512L * 1024 * 1024)
        // The digest must be exactly 64 lowercase hex characters, so uppercase digests are
        // rejected.
        require(release.sha256.matches(Regex("[a-f0-9]{64}")))
        require(release.certificateSha256.matches(Regex("[a-f0-9]{64}")))
        // The download path must point at exactly this channel and version
        require(release.path == "/updates/" + channel + "/" + versionCode + "/app.apk") { "Invalid release download path" }
        // Parsing only validates the value and throws DateTimeParseException on a malformed
        // instant, while the original string stays in ReleaseInfo.
        Instant.parse(release.publishedAt)
        return release
    }

    /**
     * Formatting a negative Byte with "%02x" adds 256, so byte -1 becomes "ff" and every byte
     * gives two digits.
     */
    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
