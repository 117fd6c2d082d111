package com.example.aiapp

import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    fun events(sessionId: String) = call("GET", "/sessions/$sessionId/events?after=0").getJSONArray("events").toString().replace("\\/", "/")
}

/** Waits until a node shows [text] (by default as a part of its text), or fails. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until a node is described as [description] (by default exactly), or fails. */
fun ComposeTestRule.waitForDescription(description: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithContentDescription(description, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node shows [text]. */
fun ComposeTestRule.waitGone(text: String, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

/** Starts the app as a user would, on the stand-in's session [id] (or its [subagent]). */
fun openSession(id: String, subagent: String? = null, intent: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
    val start = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        .putExtra(MainActivity.EXTRA_SERVER, StandIn.address).putExtra(MainActivity.EXTRA_SESSION, id)
    subagent?.let { start.putExtra(MainActivity.EXTRA_SUBAGENT, it) }
    start.intent()
    return ActivityScenario.launch(start)
}
