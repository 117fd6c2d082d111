package com.example.aiapp

import com.example.wgapplink.ServerSettings
import org.json.JSONObject

/** The stand-in agent server (stubs/agent_server.py), started once on a free port for the tests of this JVM. */
object StandIn {
    val address: String by lazy {
        val process = ProcessBuilder("python3", "stubs/agent_server.py", "--port", "0", "--turn-seconds", "0.5")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    }
    val settings by lazy { ServerSettings(address) }

    fun call(method: String, path: String, body: String? = null): JSONObject =
        settings.call(method, path, body?.let { JSONObject(it) })

    /** A new session with the given summary fields (JSON members), and these events (JSON objects), in order. */
    fun session(fields: String = "", vararg events: String): String {
        val id = call("POST", "/sessions", "{$fields}").getString("id")
        events.forEach { event(id, it) }
        return id
    }

    fun event(sessionId: String, event: String) = call("POST", "/sessions/$sessionId/events", event)

    fun summary(sessionId: String) = call("GET", "/sessions/$sessionId")

    fun events(sessionId: String) = call("GET", "/sessions/$sessionId/events?after=0").getJSONArray("events").toString()
}
