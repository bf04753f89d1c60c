/*
 * Stand-in for the update server's release routes. A release is a file
 * <releases>/<channel>/<versionCode>.apk, with an optional sidecar <versionCode>.json
 * {versionName, notes, minSdk, certificateSha256}; the folder is read again on every request.
 * GET /updates/<channel>/latest.json answers the newest release as {payload, signature} (Base64,
 * SHA256withRSA with the private key in stubs/server/update-signing-key.pem), 404 when the channel
 * has none; GET /updates/<channel>/<code>/app.apk serves the file.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

private val signingKey by lazy {
    val lines = File("stubs/server/update-signing-key.pem").readLines()
    val body = lines.dropWhile { !it.startsWith("-----BEGIN") }.drop(1).takeWhile { !it.startsWith("-----END") }.joinToString("")
    KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(body))) as RSAPrivateCrtKey
}

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun StandInServer.updates(exchange: HttpExchange) {
    val parts = exchange.requestURI.path.removePrefix("/updates/").split('/')
    val folder = File(releases, parts[0])
    val files = folder.listFiles { file -> file.name.matches(Regex("[0-9]+\\.apk")) }.orEmpty()
    val newest = files.maxByOrNull { it.nameWithoutExtension.toLong() }
    when {
        parts.size == 2 && parts[1] == "latest.json" && newest != null -> send(exchange, 200, manifest(parts[0], newest))
        parts.size == 3 && parts[2] == "app.apk" && File(folder, "${parts[1]}.apk") in files ->
            send(exchange, 200, File(folder, "${parts[1]}.apk").readBytes(), "application/vnd.android.package-archive")
        else -> send(exchange, 404, JSONObject().put("error", "No such release"))
    }
}

private fun manifest(channel: String, file: File): JSONObject {
    val code = file.nameWithoutExtension.toLong()
    val bytes = file.readBytes()
    val sidecar = File(file.parentFile, "$code.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
    // Release files here carry no APK signing certificate, so unless the sidecar names one, the
    // fingerprint given is that of the stand-in's own public key.
    val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(signingKey.modulus, signingKey.publicExponent))
    val payload = JSONObject()
        .put("packageId", "com.telroren.app")
        .put("versionCode", code)
        .put("versionName", sidecar.optString("versionName", "$code"))
        .put("minSdk", sidecar.optInt("minSdk", 26))
        .put("size", bytes.size.toLong())
        .put("sha256", sha256(bytes))
        .put("certificateSha256", sidecar.optString("certificateSha256", sha256(publicKey.encoded)))
        .put("channel", channel)
        .put("path", "/updates/$channel/$code/app.apk")
        .put("notes", sidecar.optString("notes"))
        .put("publishedAt", Instant.ofEpochMilli(file.lastModified()).toString())
        .toString().toByteArray()
    val signature = Signature.getInstance("SHA256withRSA").apply { initSign(signingKey); update(payload) }.sign()
    val base64 = Base64.getEncoder()
    return JSONObject().put("payload", base64.encodeToString(payload)).put("signature", base64.encodeToString(signature))
}
