/*
 * Stand-in for the weather server's radar index: the frames of the last two hours, one every ten
 * minutes up to the request time, each with a tile URL template on this server, and the URL
 * template of the radar coverage mask.
 */
package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal fun StandInServer.radar(exchange: HttpExchange) {
    val newest = Instant.now().epochSecond / 600 * 600
    val frames = (12 downTo 0).map { newest - it * 600L }.map { time ->
        JSONObject().put("time", time).put("tiles", "${url}radar/$time/{z}/{x}/{y}.png")
    }
    send(exchange, 200, JSONObject().put("frames", JSONArray(frames)).put("coverage", "${url}radar/coverage/{z}/{x}/{y}.png"))
}
