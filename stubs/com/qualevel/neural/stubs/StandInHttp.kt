// Request and reply helpers shared by the stand-ins in this folder (the Atlas server stand-in and the
// account service stand-in). Test code for running the app on this machine; not part of the app.
package com.qualevel.neural.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** What a stand-in answers: a status, a body and its headers, or a list of server-sent events. */
internal class Reply(
    val code: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
    val events: List<String>? = null,
) {
    companion object {
        fun json(code: Int, json: Any, headers: Map<String, String> = emptyMap()) =
            Reply(code, json.toString().toByteArray(), "application/json; charset=utf-8", headers)

        fun ok(json: JSONObject = JSONObject()) = json(200, json.put("ok", true))

        fun error(code: Int, error: String, detail: String) =
            json(code, JSONObject().put("ok", false).put("error", error).put("detail", detail))
    }
}

/** One incoming request, read once. */
internal class Call(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { it.isNotBlank() }
        .associate { part -> decode(part.substringBefore('=')) to decode(part.substringAfter('=', "")) }
    val body: ByteArray by lazy { exchange.requestBody.readBytes() }
    val hostHeader: String get() = header("Host")
    val remoteAddress: String get() = exchange.remoteAddress.address.hostAddress

    fun header(name: String): String = exchange.requestHeaders.getFirst(name).orEmpty()

    fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    fun bearer(): String = header("Authorization").let {
        if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else ""
    }

    fun cookie(name: String): String = header("Cookie").split(';').map { it.trim() }
        .firstOrNull { it.startsWith("$name=") }?.substringAfter('=').orEmpty()

    /** Fields of a multipart/form-data body: name to (file name, bytes). */
    fun multipart(): Map<String, Pair<String, ByteArray>> {
        val boundary = header("Content-Type").substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@mapNotNull null
            val headers = part.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            name to (fileName to content.toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    fun send(reply: Reply) {
        reply.headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
        exchange.responseHeaders.set("Content-Type", if (reply.events != null) "text/event-stream" else reply.contentType)
        if (reply.events != null) {
            exchange.sendResponseHeaders(reply.code, 0)
            exchange.responseBody.use { out ->
                reply.events.forEach { event ->
                    out.write("data: $event\n\n".toByteArray())
                    out.flush()
                }
            }
        } else if (reply.code == 204 || method == "HEAD") {
            exchange.sendResponseHeaders(reply.code, -1)
            exchange.close()
        } else {
            exchange.sendResponseHeaders(reply.code, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(reply.body) }
        }
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

internal fun nowSeconds(): Double = System.currentTimeMillis() / 1000.0
