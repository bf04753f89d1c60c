package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

internal fun StandInServer.journey(exchange: HttpExchange) = send(exchange, 501, JSONObject())
