/*
 * Serves one loopback handler. A wrong bearer key gets 401, ExecutePayment stores the body under
 * ids counting from 1000, and other paths look up invoiceId.
 */
package com.cybefen.sdk.stubs

import com.google.gson.*
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * Stand-in for the payment gateway: records each executed payment
 * as an invoice and answers its status, which stays Pending, since no card is charged.
 */
class GatewayStub(apiKey: String) : AutoCloseable {
    private val invoices = HashMap<String, JsonObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = JsonParser.parseReader(exchange.requestBody.reader()).asJsonObject
            val (code, answer) = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $apiKey" -> 401 to "Invalid API key"
                exchange.requestURI.path == "/ExecutePayment" -> 200 to body.apply {
                    addProperty("invoiceId", "${1000 + invoices.size}")
                    addProperty("invoiceStatus", "Pending")
                    invoices[get("invoiceId").asString] = this
                }
                else -> invoices[body["invoiceId"].asString]?.let { 200 to it } ?: (404 to "Invoice not found")
            }
            val bytes = (if (code == 200) """{"isSuccess":true,"data":$answer}"""
                else """{"isSuccess":false,"message":"$answer"}""").toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
