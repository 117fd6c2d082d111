/*
 * Polls the server's usage endpoint, turns the JSON answer into a used fraction per provider, and
 * shows it as a coloured bar and as a dialog listing every provider. rememberUsageFeed owns one
 * UsageFeed per ServerSettings and rewrites its two Compose state fields once a minute.
 * Composables that read those fields recompose on each write. forSession maps a session onto the
 * providers map by provider name. percent and usageGlyphColour are the formatting shared by the
 * bar and dialog. The settings dialog sends rename and effort changes through its local act
 * helper, which runs each call on IO and shows an ApiException message inline.
 */
package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** How much of its allowance a session's provider has used. */
sealed class SessionUsage {
    /**
     * forSession returns this when the feed has no entry for the provider; the bar then draws
     * nothing, and the glyph colour is Color.Unspecified.
     */
    data object NotMetered : SessionUsage()
    /**
     * used is a fraction of the allowance: compared with 0.5 and 0.8, shown as used × 100. window
     * is free text placed into the dialog's sentence. resetsAt is in epoch seconds, multiplied by
     * 1000 before formatting.
     */
    data class Metered(val used: Double, val window: String, val resetsAt: Long?) : SessionUsage()
}

/** The latest GET /usage feed: provider -> usage, and the last error. */
class UsageFeed {
    /**
     * Replaced whole on each successful read and never mutated in place. Being Compose state,
     * every reader recomposes on the swap.
     */
    var providers by mutableStateOf(emptyMap<String, SessionUsage.Metered>())
    /**
     * Message of the last failed read, cleared by the next success. providers keep their previous
     * value while this is set.
     */
    var error by mutableStateOf<String?>(null)

    /** The usage of [summary]'s provider, or [SessionUsage.NotMetered]. */
    fun forSession(summary: SessionSummary): SessionUsage = providers[summary.provider] ?: SessionUsage.NotMetered
}

// Reads the providers of a GET /usage answer.
private fun parseUsage(json: JSONObject): Map<String, SessionUsage.Metered> {
    // A missing or non-object "providers" field yields an empty map rather than an error, so the
    // dialog then says no usage is reported.
    val providers = json.optJSONObject("providers") ?: return emptyMap()
    // Entries whose value is not an object are dropped by mapNotNull instead of failing the whole
    // read.
    return providers.keys().asSequence().mapNotNull { name ->
        providers.optJSONObject(name)?.let {
            // optLong gives 0 for an absent field, and takeIf turns that and any negative value
            // into null. For example, {"used":0.42,"window":"5h"} gives Metered(0.42, "5h", null).
            val resets = it.optLong("resetsAt").takeIf { r -> r > 0 }
            // used defaults to 0.0 and window to the empty string when absent.
            name to SessionUsage.Metered(it.optDouble("used", 0.0), it.optString("window"), resets)
        }
    }.toMap()
}

/** [settings]' usage feed: read at once, then every 60 s; a failure keeps the last feed. */
@Composable
fun rememberUsageFeed(settings: ServerSettings): UsageFeed {
    // Keyed on settings, so another server gets a fresh, empty feed. The effect below is keyed on
    // the feed, so it is cancelled and restarted with it.
    val feed = remember(settings) { UsageFeed() }
    LaunchedEffect(feed) {
        // Loops until the composable leaves the composition; delay is where cancellation takes
        // effect between reads.
        while (true) {
            try {
                // Network and parsing run on IO; the assignment to Compose state happens back on
                // the effect's own context.
                feed.providers = withContext(Dispatchers.IO) { parseUsage(settings.call("GET", "/usage")) }
                feed.error = null
            } catch (e: ApiException) {
                // Only these two exception types are caught. On either, the previous providers
                // stay visible with this message beside them.
                feed.error = e.message
            } catch (e: JSONException) {
                feed.error = e.message
            }
            // Counted from the end of one read to the start of the next, so a slow read stretches
            // the period.
            delay(60_000)
        }
    }
    return feed
}

// The used fraction as a whole percentage.
private fun percent(used: Double) = Math.round(used * 100)

/** The usage glyph colour: none when not metered, else green < 50 %, amber < 80 %, red. */
fun usageGlyphColour(usage: SessionUsage): Color = when {
    // Color.Unspecified is what GlyphButton's takeOrElse replaces with the ambient content colour.
    usage !is SessionUsage.Metered -> Color.Unspecified
    // The bounds are exclusive: 0.5 is already amber and 0.8 already red, while 0.79 is amber.
    usage.used < 0.5 -> Color(0xFF2E7D32)
    usage.used < 0.8 -> Color(0xFFF9A825)
    else -> Color(0xFFC62828)
}

/** A thin full-width bar of the session's usage; nothing when not metered. */
@Composable
fun SessionUsageBar(usage: SessionUsage) {
    // After this check usage is smart-cast to Metered, giving access to used below.
    if (usage !is SessionUsage.Metered) return
    // The drawn fraction is clamped to 0..1 but the spoken label is not, so 1.3 fills the bar and
    // reads "Usage 130%".
    LinearProgressIndicator(
        progress = { usage.used.toFloat().coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(2.dp)
            .semantics { contentDescription = "Usage ${percent(usage.used)}%" },
        color = usageGlyphColour(usage),
    )
}

/** The usage of every provider in [feed]. */
@Composable
fun UsageDialog(feed: UsageFeed, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Usage") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The error line below is still added under this text, so a failing first read
                // shows both.
                if (feed.providers.isEmpty()) Text("No usage reported")
                // Sorted by provider name so the listing order does not depend on the map's
                // iteration order.
                feed.providers.toSortedMap().forEach { (name, u) ->
                    val resets = u.resetsAt?.let {
                        ", resets at " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it * 1000))
                    }.orEmpty()
                    // Example: used 0.42, window "5h" and a reset time give "name: 42% of the 5h
                    // window, resets at 14:05", in the device's time zone.
                    Text("$name: ${percent(u.used)}% of the ${u.window} window$resets")
                }
                feed.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

// A size in bytes, KB or MB.
private fun sizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes bytes"
    // Kotlin's infix shl binds tighter than <, so this is bytes < 1048576. For example, 1536 →
    // "1.5 KB" and 3145728 → "3.0 MB"; Locale.ROOT keeps the decimal separator a dot.
    bytes < 1 shl 20 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0)
}

/** A session's title, effort, cached transcript and render checks. */
@Composable
fun SessionSettingsDialog(
    settings: ServerSettings, sessionId: String, title: String, onRenamed: (String) -> Unit, effort: String?,
    takesEffort: Boolean, cachedBytes: Long?, onReload: () -> Unit, onDismiss: () -> Unit, onCopyReport: () -> Unit,
    onRunCheck: () -> Unit,
) {
    // Coroutines launched by act are cancelled when the dialog leaves the composition. After
    // closing, a late answer then runs neither done nor the error update.
    val scope = rememberCoroutineScope()
    // Seeded once from title; a later title argument does not reset what the user has typed.
    var name by remember { mutableStateOf(title) }
    // Starts with the caller's effort, then shows the server's once fetched, then the level last
    // set successfully.
    var current by remember { mutableStateOf(effort) }
    // The effort may have changed since the summary was read, so the server's is shown once it is known.
    if (takesEffort) LaunchedEffect(sessionId) {
        try {
            // Keyed on sessionId, so the fetch runs once per session shown, not on every
            // recomposition.
            current = withContext(Dispatchers.IO) { fetchSession(settings, sessionId).effort }
        } catch (e: ApiException) {
            // The summary's effort stays shown.
        }
    }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs [call] on IO, then [done]; a refusal is shown.
    fun act(call: () -> Unit, done: () -> Unit) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) { call() }
                // An earlier refusal is cleared only on success, before done updates the caller.
                error = null
                // done runs after the IO block has returned, outside the IO dispatcher, so it can
                // write Compose state.
                done()
            } catch (e: ApiException) {
                error = e.message
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Session settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The trimmed title is both sent and reported through onRenamed, so the caller
                // sees exactly what the server was given. An all-blank field sends an empty title.
                TextButton(onClick = {
                    val newTitle = name.trim()
                    act({ renameSession(settings, sessionId, newTitle) }) { onRenamed(newTitle) }
                }) { Text("Rename") }
                if (takesEffort) {
                    Text("Effort", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A chip becomes selected only after setSessionEffort succeeds, through
                        // act's done. A refusal leaves the old level selected and shows the error.
                        listOf("low", "medium", "high").forEach { level ->
                            FilterChip(
                                selected = level == current,
                                onClick = { act({ setSessionEffort(settings, sessionId, level) }) { current = level } },
                                label = { Text(level) },
                            )
                        }
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // cachedBytes is null until the caller has measured the cache, and the line reads
                // "reading…" meanwhile.
                Text("Cached transcript: " + (cachedBytes?.let(::sizeText) ?: "reading…"))
                TextButton(onClick = onReload) { Text("Reload transcript") }
                TextButton(onClick = onCopyReport) { Text("Copy render report") }
                TextButton(onClick = onRunCheck) { Text("Run scroll check") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
