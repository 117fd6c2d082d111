/*
 * Opens one session of an agent server: reads the server address and the session and subagent ids
 * from the launching intent, fetches their summaries off the main thread, and shows the session
 * screen or an error line. A share from Android's share sheet is held in observable state.
 * `onCreate` takes it only on a first launch that is not from the recent apps, `onNewIntent`
 * replaces it when a new intent carries one, and the session screen clears it through
 * `onShareTaken`.
 */
package com.example.aiapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The start: opens one session (or subagent) of the server that its intent names, and takes shares into it. */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so setting or clearing the share recomposes the session screen with the new
     * value.
     */
    private var share by mutableStateOf<ShareRequest?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Installed first, so a crash later in setup is recorded too.
        recordCrashes(applicationContext)
        // A share is taken once: not again when the activity is recreated or reopened from the recent apps.
        if (savedInstanceState == null && (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            share = shareOf(intent)
        }
        val settings = ServerSettings(intent.getStringExtra(EXTRA_SERVER) ?: DEFAULT_SERVER)
        val sessionId = intent.getStringExtra(EXTRA_SESSION)
        val subagentId = intent.getStringExtra(EXTRA_SUBAGENT)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    // Null until the fetch ends, so nothing is drawn while loading. After that it
                    // is a `Result` with the summary and optional subagent, or the failure.
                    val opened by produceState<Result<Pair<SessionSummary, SubagentSummary?>>?>(null) {
                        value = withContext(Dispatchers.IO) {
                            runCatching {
                                // With no session id, the first listed session opens. An empty
                                // list throws, and `runCatching` turns that into the failure text
                                // below.
                                val summary = sessionId?.let { fetchSession(settings, it) }
                                    ?: fetchSessions(settings).firstOrNull() ?: throw ApiException("the server has no sessions")
                                // The subagent is fetched only when an id was given, and its
                                // failure fails the whole open.
                                summary to subagentId?.let { fetchSubagent(settings, summary.id, it) }
                            }
                        }
                    }
                    // `onSuccess` returns the same `Result`, so `onFailure` chains and only one
                    // branch draws.
                    opened?.onSuccess { (summary, subagent) ->
                        SessionScreen(
                            settings, summary, onBack = { finish() },
                            onFiles = { Toast.makeText(this, "Files: ${it.setupName} (${it.setup}) ${it.cwd}", Toast.LENGTH_LONG).show() },
                            share = share, onShareTaken = { share = null }, subagent = subagent,
                        )
                    }?.onFailure { Text("Can't open the session: ${it.message}", Modifier.padding(16.dp)) }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent that is not a share leaves any pending share untouched.
        shareOf(intent)?.let { share = it }
    }

    companion object {
        const val EXTRA_SERVER = "server"
        const val EXTRA_SESSION = "session"
        const val EXTRA_SUBAGENT = "subagent"

        /** The stand-in agent server on this machine. */
        const val DEFAULT_SERVER = "http://127.0.0.1:8765"
    }
}

/** What Android's share sheet hands in: its text and its files. */
private fun shareOf(intent: Intent): ShareRequest? {
    // Any action but the two send actions means no share at all.
    val uris = when (intent.action) {
        // A send without a stream gives an empty list, so a text-only share still passes.
        Intent.ACTION_SEND -> listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> return null
    }
    return ShareRequest(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(), uris)
}
