package com.telroren.standin

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

internal fun StandInServer.updates(exchange: HttpExchange) = send(exchange, 501, JSONObject())
