package com.example.aiapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.wgapplink.ServerSettings
import java.io.File
import java.net.URLEncoder
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** How many of the newest events a fresh open reads. */
private const val FIRST_PAGE = 100

/** How long one follow request waits on the server for new events. */
private const val FOLLOW_WAIT_SECONDS = 20

/** Pause before following again after the link failed. */
private const val FOLLOW_RETRY_MS = 2000L

/** How many sessions' transcripts the cache keeps on the device. */
private const val KEPT_TRANSCRIPTS = 20

/** A transcript on the server: a session's, or one of its subagents'. [cachePath] names it on the device. */
data class TranscriptAddress(val session: String, val subagent: String?) {
    val cachePath get() = if (subagent == null) session else "$session-$subagent"
    val eventsPath get() = "/sessions/$session" + (subagent?.let { "/subagents/$it" } ?: "") + "/events"
}

/** The folder that holds one server's cached transcripts, under the app's cache folder. */
fun cacheRoot(context: Context, settings: ServerSettings) =
    File(context.cacheDir, "transcripts/" + settings.address.replace(Regex("[^A-Za-z0-9]+"), "_"))

/** The cached transcripts of one server, one file of events (a JSON object a line) for each. */
class TranscriptCache(private val root: File) {
    fun session(address: TranscriptAddress) = File(root, URLEncoder.encode(address.cachePath, "UTF-8") + ".jsonl")

    /** Writes all that [source] read of [summary]'s transcript, and drops the least recently kept beyond the limit. */
    fun keep(source: TranscriptSource, summary: SessionSummary) {
        root.mkdirs()
        source.writeCache()
        root.listFiles()?.sortedByDescending { it.lastModified() }?.drop(KEPT_TRANSCRIPTS)?.forEach { it.delete() }
    }
}

/** Reads one transcript's events: from the device's [file], checked against the server, and from the server. */
class TranscriptSource(
    private val settings: ServerSettings,
    private val address: TranscriptAddress,
    private val file: File,
) {
    // Every event read, by seq, as the server wrote it.
    private val events = TreeMap<Long, JSONObject>()

    @Volatile
    private var closed = false

    private fun fetch(query: String, readTimeoutMs: Int = 30_000): List<SeqEvent> {
        val body = settings.request("GET", address.eventsPath + "?" + query, readTimeoutMs = readTimeoutMs)
        val list = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("events")
        val read = List(list.length()) { list.getJSONObject(it) }
        synchronized(events) { read.forEach { events[it.getLong("seq")] = it } }
        return read.map(::parseEvent)
    }

    /** The events cached on the device, oldest first, or null when there are none. */
    fun cached(): List<SeqEvent>? {
        if (!file.exists()) return null
        val read = file.readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
        if (read.isEmpty()) return null
        return synchronized(events) {
            read.forEach { events[it.getLong("seq")] = it }
            events.values.map(::parseEvent)
        }
    }

    /** Whether the server still holds the newest cached event as it was cached, so the cache may stand. */
    fun usable(): Boolean {
        val newest = synchronized(events) { events.lastEntry()?.value } ?: return false
        val seq = newest.getLong("seq")
        val there = fetch("after=${seq - 1}&limit=1").firstOrNull() ?: return false
        return there.seq == seq && there.ts == newest.optDouble("ts")
    }

    /** The newest events from the server, in place of all read before. */
    fun load(): List<SeqEvent> {
        synchronized(events) { events.clear() }
        return fetch("limit=$FIRST_PAGE")
    }

    /**
     * Up to [size] events before [before]; with [coalesce], a page that would add nothing to the transcript takes the
     * page before it too, so that a step back through history always shows something.
     */
    fun page(before: Long, size: Int, coalesce: Boolean): List<SeqEvent> {
        var page = fetch("before=$before&limit=$size")
        while (coalesce && page.isNotEmpty() && page.first().seq > 1 && page.all { foldEvent(emptyList(), it).isEmpty() }) {
            page = fetch("before=${page.first().seq}&limit=$size") + page
        }
        return page
    }

    /** The events read from [seq] on, oldest first. */
    fun from(seq: Long): List<SeqEvent> = synchronized(events) { events.tailMap(seq).values.map(::parseEvent) }

    /** Events after [seq], waiting a while on the server when there are none yet; they are added to the cache. */
    fun after(seq: Long): List<SeqEvent> {
        val read = fetch("after=$seq&wait=$FOLLOW_WAIT_SECONDS", (FOLLOW_WAIT_SECONDS + 15) * 1000)
        if (read.isNotEmpty() && !closed && file.exists()) {
            synchronized(events) { file.appendText(read.joinToString("") { events[it.seq].toString() + "\n" }) }
        }
        return read
    }

    /** Writes every event read to the cache file. */
    fun writeCache() = synchronized(events) {
        if (!closed) file.writeText(events.values.joinToString("") { "$it\n" })
    }

    /** Forgets what was read and cached, so the next open reads the server afresh. */
    fun forget() = synchronized(events) {
        events.clear()
        file.delete()
    }

    /** The size of the cached transcript in bytes. */
    fun cachedBytes(): Long = file.length()

    /** Stops writing the cache; a request under way ends on its own. */
    fun close() {
        closed = true
    }
}

/**
 * Follows the transcript live: reads the events after the last seq and applies them, and goes on after a failed
 * read, which shows in [streamError] until a read succeeds. When the open failed ([probePassed] unset), the cache is
 * checked first, and the transcript read afresh unless it passes.
 */
suspend fun follow(
    lastSeq: AtomicLong,
    source: TranscriptSource,
    probePassed: MutableState<Boolean>,
    replies: ParsedReplies,
    items: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    contextTokens: MutableState<Long?>,
    model: MutableState<String>,
    permissionMode: MutableState<String>,
    status: MutableState<String>,
    compactingSince: MutableState<Double?>,
    atNewest: State<Boolean>,
    streamError: MutableState<String?>,
) {
    while (true) {
        try {
            // A cache that the server still holds is followed on, as it shows; else the transcript is read afresh.
            if (!probePassed.value && withContext(Dispatchers.IO) { source.usable() }) probePassed.value = true
            val fresh = !probePassed.value
            val events = withContext(Dispatchers.IO) {
                // Read afresh, the cache is written anew so that the events that follow extend it without a gap.
                if (fresh) source.load().also { source.writeCache() } else source.after(lastSeq.get())
            }
            if (fresh) {
                dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
                probePassed.value = true
            }
            streamError.value = null
            for (event in events) {
                apply(
                    lastSeq, contextTokens, model, permissionMode, status, compactingSince, atNewest, held,
                    oldestSeq, moreHistory, queued, waitingCommands, items, event,
                )
            }
        } catch (e: ApiException) {
            streamError.value = e.message
            delay(FOLLOW_RETRY_MS)
        }
    }
}

/** Folds the events held while the reader was away from the newest end, in order. */
fun releaseHeld(
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    items: MutableState<List<TranscriptItem>>,
) {
    val events = held.value
    held.value = emptyList()
    for (event in events) record(oldestSeq, moreHistory, queued, waitingCommands, items, event)
}

/** A saved reading position: the [unit]th unit of the row that starts at [seq], [offset] px into it. */
data class ScrollAnchor(val seq: Long, val unit: Int, val offset: Int)

private fun anchors(context: Context) = context.getSharedPreferences("anchors", Context.MODE_PRIVATE)

fun loadScrollAnchor(context: Context, cachePath: String): ScrollAnchor? =
    anchors(context).getString(cachePath, null)?.split(",")?.let { (seq, unit, offset) ->
        ScrollAnchor(seq.toLong(), unit.toInt(), offset.toInt())
    }

/**
 * Saves a settled list [position] (first visible position, its offset, whether the list can scroll back) as the
 * reading position; at the newest end the saved one is dropped, so the session opens there.
 */
fun saveAnchor(
    context: Context,
    address: TranscriptAddress,
    restoring: MutableState<Boolean>,
    units: State<List<TranscriptUnit>>,
    position: Triple<Int, Int, Boolean>?,
) {
    if (restoring.value || position == null) return
    val (index, offset, canScrollBack) = position
    val list = units.value
    val unit = unitAtPosition(list, index)
    val edit = anchors(context).edit()
    if (!canScrollBack || unit == null) {
        edit.remove(address.cachePath).apply()
        return
    }
    val inRow = list.size - index - list.indexOfFirst { it.seq == unit.seq }
    edit.putString(address.cachePath, "${unit.seq},$inRow,$offset").apply()
}

/** Throws the loaded transcript and its cache away and opens it again from the server. */
fun reloadTranscript(
    scope: CoroutineScope,
    showSettings: MutableState<Boolean>,
    lastSeq: AtomicLong,
    source: TranscriptSource,
    replies: ParsedReplies,
    items: MutableState<List<TranscriptItem>>,
    held: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    moreHistory: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    waitingCommands: MutableState<List<Pair<String, String>>>,
    ready: MutableState<Boolean>,
    generation: MutableIntState,
) {
    showSettings.value = false
    scope.launch {
        withContext(Dispatchers.IO) { source.forget() }
        // All in one step, so the next generation reads the saved position before the emptied list can drop it.
        dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
        lastSeq.set(0L)
        ready.value = false
        generation.intValue++
    }
}
