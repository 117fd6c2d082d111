package com.example.aiapp

import java.util.concurrent.ConcurrentHashMap
import org.commonmark.node.Node
import org.commonmark.parser.Parser
import org.json.JSONArray
import org.json.JSONObject

/** One event of a session as the server numbers it: [ts] is server time in seconds. */
data class SeqEvent(val seq: Long, val ts: Double, val event: SessionEvent)

/** What happened in a session, one kind for each event type the server sends. */
sealed class SessionEvent {
    data class UserMessage(val id: String, val text: String, val attachments: List<String>) : SessionEvent()
    data class MessageQueued(val id: String, val text: String, val attachments: List<String>) : SessionEvent()
    data class MessageDropped(val id: String) : SessionEvent()
    data class Assistant(val text: String) : SessionEvent()
    data class ToolUse(val id: String, val name: String, val input: String) : SessionEvent()
    data class ToolResult(val id: String, val output: String, val isError: Boolean) : SessionEvent()
    data class Question(val id: String, val question: String, val options: List<String>, val multiple: Boolean) :
        SessionEvent()
    data class Answer(val id: String, val answers: List<String>) : SessionEvent()
    data class Error(val message: String) : SessionEvent()
    data class Image(val ref: String) : SessionEvent()
    data class Note(val text: String) : SessionEvent()
    data class CommandQueued(val id: String, val text: String) : SessionEvent()
    data class CommandSent(val id: String, val text: String) : SessionEvent()
    data object Cleared : SessionEvent()
    data class Compacted(val tokensBefore: Long?, val tokensAfter: Long?) : SessionEvent()
    data class Limit(val message: String, val resetsAt: Long?) : SessionEvent()
    data class Peer(val from: String, val text: String) : SessionEvent()
    data class Status(val state: String) : SessionEvent()
    data class Settings(val model: String?, val permissionMode: String?) : SessionEvent()
    data class UsageDelta(val contextTokens: Long) : SessionEvent()
    data class Other(val type: String) : SessionEvent()
}

private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else List(length()) { getString(it) }

internal fun JSONObject.str(name: String): String? = if (isNull(name)) null else optString(name)

internal fun JSONObject.long(name: String): Long? = if (isNull(name)) null else optLong(name)

/** Reads one event as the server writes it. */
fun parseEvent(o: JSONObject): SeqEvent {
    val id = o.optString("id")
    val event = when (val type = o.optString("type")) {
        "user_message" -> SessionEvent.UserMessage(id, o.optString("text"), o.optJSONArray("attachments").strings())
        "message_queued" -> SessionEvent.MessageQueued(id, o.optString("text"), o.optJSONArray("attachments").strings())
        "message_dropped" -> SessionEvent.MessageDropped(id)
        "assistant" -> SessionEvent.Assistant(o.optString("text"))
        "tool_use" -> SessionEvent.ToolUse(id, o.optString("name"), o.optString("input"))
        "tool_result" -> SessionEvent.ToolResult(id, o.optString("output"), o.optBoolean("isError"))
        "question" ->
            SessionEvent.Question(id, o.optString("question"), o.optJSONArray("options").strings(), o.optBoolean("multiple"))
        "answer" -> SessionEvent.Answer(id, o.optJSONArray("answers").strings())
        "error" -> SessionEvent.Error(o.optString("message"))
        "image" -> SessionEvent.Image(o.optString("ref"))
        "note" -> SessionEvent.Note(o.optString("text"))
        "command_queued" -> SessionEvent.CommandQueued(id, o.optString("text"))
        "command_sent" -> SessionEvent.CommandSent(id, o.optString("text"))
        "cleared" -> SessionEvent.Cleared
        "compacted" -> SessionEvent.Compacted(o.long("tokensBefore"), o.long("tokensAfter"))
        "limit" -> SessionEvent.Limit(o.optString("message"), o.long("resetsAt"))
        "peer_note" -> SessionEvent.Peer(o.optString("from"), o.optString("text"))
        "status" -> SessionEvent.Status(o.optString("state"))
        "settings" -> SessionEvent.Settings(o.str("model"), o.str("permissionMode"))
        "usage" -> SessionEvent.UsageDelta(o.optLong("contextTokens"))
        else -> SessionEvent.Other(type)
    }
    return SeqEvent(o.getLong("seq"), o.optDouble("ts"), event)
}

/** One thing shown in the transcript, made from the event numbered [seq]. */
sealed class TranscriptItem {
    abstract val seq: Long

    data class UserMsg(override val seq: Long, val id: String, val text: String, val attachments: List<String>) :
        TranscriptItem()
    data class AssistantMsg(override val seq: Long, val text: String) : TranscriptItem()
    data class ToolRun(
        override val seq: Long, val id: String, val name: String, val input: String,
        val output: String? = null, val isError: Boolean = false,
    ) : TranscriptItem()
    data class QuestionCard(
        override val seq: Long, val id: String, val question: String, val options: List<String>,
        val multiple: Boolean, val answers: List<String>? = null,
    ) : TranscriptItem()
    data class ErrorMsg(override val seq: Long, val message: String) : TranscriptItem()
    data class ImageItem(override val seq: Long, val ref: String) : TranscriptItem()
    data class Note(override val seq: Long, val text: String) : TranscriptItem()
    data class CommandRow(override val seq: Long, val text: String) : TranscriptItem()
    data class ClearedNote(override val seq: Long) : TranscriptItem()
    data class CompactedNote(override val seq: Long, val tokensBefore: Long?, val tokensAfter: Long?) : TranscriptItem()
    data class LimitNote(override val seq: Long, val message: String, val resetsAt: Long?) : TranscriptItem()
    data class PeerNote(override val seq: Long, val from: String, val text: String) : TranscriptItem()
}

/** Folds one event into the transcript: a tool result completes its tool run, an answer closes its question card. */
fun foldEvent(items: List<TranscriptItem>, event: SeqEvent): List<TranscriptItem> {
    val seq = event.seq
    return when (val e = event.event) {
        is SessionEvent.UserMessage -> items + TranscriptItem.UserMsg(seq, e.id, e.text, e.attachments)
        is SessionEvent.Assistant -> items + TranscriptItem.AssistantMsg(seq, e.text)
        is SessionEvent.ToolUse -> items + TranscriptItem.ToolRun(seq, e.id, e.name, e.input)
        is SessionEvent.ToolResult ->
            items.map { if (it is TranscriptItem.ToolRun && it.id == e.id) it.copy(output = e.output, isError = e.isError) else it }
        is SessionEvent.Question -> items + TranscriptItem.QuestionCard(seq, e.id, e.question, e.options, e.multiple)
        is SessionEvent.Answer ->
            items.map { if (it is TranscriptItem.QuestionCard && it.id == e.id) it.copy(answers = e.answers) else it }
        is SessionEvent.Error -> items + TranscriptItem.ErrorMsg(seq, e.message)
        is SessionEvent.Image -> items + TranscriptItem.ImageItem(seq, e.ref)
        is SessionEvent.Note -> items + TranscriptItem.Note(seq, e.text)
        is SessionEvent.CommandSent -> items + TranscriptItem.CommandRow(seq, e.text)
        is SessionEvent.Cleared -> items + TranscriptItem.ClearedNote(seq)
        is SessionEvent.Compacted -> items + TranscriptItem.CompactedNote(seq, e.tokensBefore, e.tokensAfter)
        is SessionEvent.Limit -> items + TranscriptItem.LimitNote(seq, e.message, e.resetsAt)
        is SessionEvent.Peer -> items + TranscriptItem.PeerNote(seq, e.from, e.text)
        else -> items
    }
}

/** The context size after [event]: usage reports it, compaction shrinks it, clearing empties it. */
fun contextAfter(current: Long?, event: SessionEvent): Long? = when (event) {
    is SessionEvent.UsageDelta -> event.contextTokens
    is SessionEvent.Compacted -> event.tokensAfter ?: current
    is SessionEvent.Cleared -> 0L
    else -> current
}

/** An older page's items before the newer ones; an item both hold (same seq) is kept once, in its newer form. */
fun joinPages(older: List<TranscriptItem>, newer: List<TranscriptItem>): List<TranscriptItem> {
    val seen = newer.mapTo(HashSet()) { it.seq }
    return older.filter { it.seq !in seen } + newer
}

/** Whether the session is busy with a turn, so that a message sent now is queued. */
fun sessionWorking(status: String): Boolean = status == "running" || status == "compacting"

/** A message sent while the session worked, shown at the tail until it is delivered or taken back. */
data class QueuedMessage(val id: String, val text: String, val attachments: List<String>, val refusal: String? = null)

/** The options picked for one question card. */
data class QuestionAnswer(val questionId: String, val answers: List<String>)

/** One row of the transcript: an item, or consecutive tool runs as a group. */
sealed class TranscriptRow {
    abstract val key: String
    abstract val startSeq: Long

    data class Single(val item: TranscriptItem) : TranscriptRow() {
        override val key get() = "i${item.seq}"
        override val startSeq get() = item.seq
    }

    data class Tools(val calls: List<TranscriptItem.ToolRun>) : TranscriptRow() {
        val id get() = "g" + calls.first().id
        override val key get() = "t${calls.first().seq}"
        override val startSeq get() = calls.first().seq
    }
}

/** Consecutive tool runs become one [TranscriptRow.Tools]; everything else, a lone tool run too, is [TranscriptRow.Single]. */
fun List<TranscriptItem>.groupToolRuns(): List<TranscriptRow> {
    val rows = ArrayList<TranscriptRow>()
    var run = ArrayList<TranscriptItem.ToolRun>()
    fun flush() {
        if (run.size > 1) rows.add(TranscriptRow.Tools(run)) else run.forEach { rows.add(TranscriptRow.Single(it)) }
        run = ArrayList()
    }
    for (item in this) {
        if (item is TranscriptItem.ToolRun) run.add(item) else { flush(); rows.add(TranscriptRow.Single(item)) }
    }
    flush()
    return rows
}

/** A memory part of an assistant reply: text between `<memory>` and `</memory>`, folded until opened. */
data class MemoryPart(val text: String)

/** Each reply text parsed once into its parts: top-level markdown blocks ([Node]) and [MemoryPart]s. */
class ParsedReplies {
    private val parsed = ConcurrentHashMap<String, List<Any>>()

    fun parts(text: String): List<Any> = parsed.getOrPut(text) { parseReply(text) }

    fun has(text: String) = parsed.containsKey(text)

    fun clear() = parsed.clear()
}

private val MEMORY = Regex("<memory>([\\s\\S]*?)</memory>")
private val markdown: Parser = Parser.builder().build()

private fun parseReply(text: String): List<Any> {
    val parts = ArrayList<Any>()
    fun blocks(md: String) {
        var node: Node? = markdown.parse(md).firstChild
        while (node != null) { parts.add(node); node = node.next }
    }
    var at = 0
    for (m in MEMORY.findAll(text)) {
        blocks(text.substring(at, m.range.first))
        parts.add(MemoryPart(m.groupValues[1].trim()))
        at = m.range.last + 1
    }
    blocks(text.substring(at))
    return parts
}

private fun replyText(item: TranscriptItem): String? = when (item) {
    is TranscriptItem.AssistantMsg -> item.text
    is TranscriptItem.PeerNote -> item.text
    else -> null
}

/** Parses the replies among [items] that [replies] doesn't hold yet. */
fun warm(replies: ParsedReplies, items: List<TranscriptItem>) {
    for (item in items) replyText(item)?.let { replies.parts(it) }
}

/** The replies in [rows] not parsed yet. */
fun unwarmedReplies(rows: List<TranscriptRow>, replies: ParsedReplies): List<TranscriptItem> =
    rows.mapNotNull { (it as? TranscriptRow.Single)?.item }.filter { item -> replyText(item)?.let { !replies.has(it) } == true }

/** One piece of the transcript list; [seq] is the start seq of the row it comes from. */
sealed class TranscriptUnit {
    abstract val seq: Long
    abstract val key: String

    data class Block(override val seq: Long, val text: String, val piece: Int) : TranscriptUnit() {
        override val key get() = "b$seq/$piece"
    }
    data class Memory(override val seq: Long, val part: MemoryPart, val piece: Int) : TranscriptUnit() {
        override val key get() = "m$seq/$piece"
    }
    data class PeerHead(val item: TranscriptItem.PeerNote, val open: Boolean) : TranscriptUnit() {
        override val seq get() = item.seq
        override val key get() = "p$seq"
    }
    data class PeerBlock(override val seq: Long, val text: String, val piece: Int) : TranscriptUnit() {
        override val key get() = "p$seq/$piece"
    }
    data class UserChunk(
        override val seq: Long, val text: String, val attachments: List<String>, val first: Boolean, val last: Boolean,
        val piece: Int,
    ) : TranscriptUnit() {
        override val key get() = "u$seq/$piece"
    }
    data class Whole(val row: TranscriptRow) : TranscriptUnit() {
        override val seq get() = row.startSeq
        override val key get() = row.key
    }
}

/** A user message longer than this is cut into chunks at paragraph ends. */
private const val USER_CHUNK_CHARS = 1200

private fun chunks(text: String): List<String> {
    val out = ArrayList<String>()
    val current = StringBuilder()
    for (para in text.split("\n\n")) {
        if (current.isNotEmpty() && current.length + para.length > USER_CHUNK_CHARS) {
            out.add(current.toString()); current.clear()
        }
        if (current.isNotEmpty()) current.append("\n\n")
        current.append(para)
    }
    out.add(current.toString())
    return out
}

/**
 * The list's units: a parsed assistant reply becomes its markdown blocks and memory parts, a long user message
 * its chunks, a peer note its head and, when [openPeers] holds it, its blocks; every other row stays whole.
 */
fun transcriptUnits(rows: List<TranscriptRow>, replies: ParsedReplies, openPeers: Set<Long>): List<TranscriptUnit> {
    val units = ArrayList<TranscriptUnit>()
    for (row in rows) {
        when (val item = (row as? TranscriptRow.Single)?.item) {
            is TranscriptItem.AssistantMsg if replies.has(item.text) ->
                replies.parts(item.text).forEachIndexed { i, part ->
                    units.add(
                        if (part is MemoryPart) TranscriptUnit.Memory(item.seq, part, i)
                        else TranscriptUnit.Block(item.seq, item.text, i)
                    )
                }
            is TranscriptItem.PeerNote -> {
                val open = item.seq in openPeers
                units.add(TranscriptUnit.PeerHead(item, open))
                if (open) replies.parts(item.text).indices.forEach { units.add(TranscriptUnit.PeerBlock(item.seq, item.text, it)) }
            }
            is TranscriptItem.UserMsg if item.text.length > USER_CHUNK_CHARS -> {
                val parts = chunks(item.text)
                parts.forEachIndexed { i, part ->
                    val last = i == parts.lastIndex
                    units.add(
                        TranscriptUnit.UserChunk(item.seq, part, if (last) item.attachments else emptyList(), i == 0, last, i)
                    )
                }
            }
            else -> units.add(TranscriptUnit.Whole(row))
        }
    }
    return units
}

/**
 * The index, counted from the newest unit as the list shows them, of the [unit]th unit of the row that starts at
 * [seq]; null while that row has no units.
 */
fun unitIndexFor(units: List<TranscriptUnit>, seq: Long, unit: Int): Int? {
    val first = units.indexOfFirst { it.seq == seq }
    if (first < 0) return null
    val last = units.indexOfLast { it.seq == seq }
    return units.size - 1 - (first + unit).coerceAtMost(last)
}

/** The unit at list position [position] (0 is the tail, 1 the newest unit), or null. */
fun unitAtPosition(units: List<TranscriptUnit>, position: Int): TranscriptUnit? = units.getOrNull(units.size - position)
