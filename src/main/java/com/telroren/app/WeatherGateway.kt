/*
 * Fetches and parses JSON from a configurable server on the IO dispatcher. forecast builds the
 * weather query and hands it to json, which throws on a failed status, a missing body or a reply
 * of 12,000,000 bytes or more.
 */
package com.telroren.app

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object WeatherGateway {
    private val client = OkHttpClient.Builder().callTimeout(25, TimeUnit.SECONDS).build()

    suspend fun json(server: String, path: String): JSONObject = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(server.trimEnd('/') + path).build()).execute().use { response ->
            check(response.isSuccessful)
            val bytes = response.body?.bytes() ?: error("Empty reply")
            // Refuse oversized replies
            check(bytes.size < 12_000_000)
            JSONObject(String(bytes))
        }
    }

    suspend fun forecast(server: String, place: Place, lang: String): JSONObject =
        json(server, "/weather?lat=${place.lat}&lon=${place.lon}&country=${place.country}&lang=$lang&regions=1")
}
