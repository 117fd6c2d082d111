package com.example.wgapplink

import com.example.aiapp.ApiException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The link to one agent server at [address] (such as `http://127.0.0.1:8765`): plain HTTP and JSON. */
data class ServerSettings(val address: String) {
    /** Calls the server and reads its JSON answer; a refusal or a lost link is an [ApiException]. */
    fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        JSONObject(String(request(method, path, body?.toString()?.toByteArray(), "application/json"), Charsets.UTF_8))

    /** Calls the server and reads its answer as bytes; [upload] goes as the body, with [type] and any [headers]. */
    fun request(
        method: String, path: String, upload: ByteArray? = null, type: String? = null,
        headers: Map<String, String> = emptyMap(), readTimeoutMs: Int = 30_000,
    ): ByteArray {
        try {
            val link = URL(address.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                link.requestMethod = method
                link.connectTimeout = 10_000
                link.readTimeout = readTimeoutMs
                headers.forEach { (k, v) -> link.setRequestProperty(k, v) }
                if (upload != null) {
                    link.doOutput = true
                    if (type != null) link.setRequestProperty("Content-Type", type)
                    link.outputStream.use { it.write(upload) }
                }
                if (link.responseCode !in 200..299) {
                    val text = link.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
                    val message = runCatching { JSONObject(text).getString("error") }.getOrNull()
                    throw ApiException(message ?: "server answered ${link.responseCode}")
                }
                return link.inputStream.use { it.readBytes() }
            } finally {
                link.disconnect()
            }
        } catch (e: IOException) {
            throw ApiException("can't reach the server: ${e.message}")
        }
    }

    private fun act(sessionId: String, what: String, body: JSONObject = JSONObject()) {
        call("POST", "/sessions/$sessionId/$what", body)
    }

    fun setSessionModel(sessionId: String, model: String) = act(sessionId, "model", JSONObject().put("model", model))

    fun setSessionPermissionMode(sessionId: String, mode: String) =
        act(sessionId, "permission-mode", JSONObject().put("mode", mode))

    fun stopSession(sessionId: String) = act(sessionId, "stop")

    fun interruptSession(sessionId: String) = act(sessionId, "interrupt")

    fun startSession(sessionId: String) = act(sessionId, "start")
}
