/*
 * Stand-in for the weather and update server (a JVM HttpServer on 127.0.0.1 at a free port).
 * Every reply is computed from the request: forecasts from a formula of place and time, search
 * from places.json beside this file, warnings from the JSON file handed over at start (read on
 * each request, keyed by country code), releases from the folder handed over at start.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class StandInServer(val warnings: File? = null, val releases: File? = null) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}/"

    init {
        route("/weather") { weather(it) }
        route("/search") { search(it) }
        route("/radar") { radar(it) }
        route("/journey-weather") { journey(it) }
        route("/updates/") { updates(it) }
    }

    private fun route(path: String, handler: (HttpExchange) -> Unit) = http.createContext(path) { exchange ->
        try {
            handler(exchange)
        } catch (e: Exception) {
            send(exchange, 400, JSONObject().put("error", e.toString()))
        } finally {
            exchange.close()
        }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)
}

fun query(exchange: HttpExchange): Map<String, String> =
    exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

fun send(exchange: HttpExchange, status: Int, body: JSONObject) =
    send(exchange, status, body.toString().toByteArray(), "application/json")

fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
    exchange.responseHeaders.add("Content-Type", type)
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
}
