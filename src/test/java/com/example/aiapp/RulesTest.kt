/*
 * Tests the screen's pure rules by calling them directly on hand-built events. foldEvent turns
 * each SeqEvent into transcript items, groupToolRuns turns items into rows, and transcriptUnits
 * splits rows into the list's units, which unitIndexFor counts back from the newest. The record
 * and apply tests pass each piece of screen state in as its own MutableState and read it back
 * after each event. Private functions of the screen's file are reached by reflection. The paging
 * and following tests run against the agent server that StandIn starts.
 */
package com.example.aiapp

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import com.example.aiapp.SessionEvent as E
import com.example.aiapp.TranscriptItem as I
import com.example.aiapp.TranscriptUnit as U
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the screen rests on: the fold, the rows and units, the queues, paging and the usage colour. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds an event whose timestamp defaults to its seq, so ev(3, e) is stamped 3.0; only the
     * compacting test sets ts itself.
     */
    private fun ev(seq: Long, event: E, ts: Double = seq.toDouble()) = SeqEvent(seq, ts, event)

    /**
     * Folds from an empty transcript, one event at a time, in the order given.
     */
    private fun fold(vararg events: SeqEvent) = events.fold(emptyList<I>(), ::foldEvent)

    // A private member of the screen's file, as the screen itself calls it.
    private fun screenFunction(name: String) =
        Class.forName("com.example.aiapp.SessionScreenKt").declaredMethods.first { it.name == name }.apply { isAccessible = true }

    @Test
    fun foldCompletesToolRunsAndClosesQuestionCards() {
        // The result at 3 and the answer at 4 complete the items opened at 1 and 2, which keep
        // their own seqs. The result for the unknown id nobody, the status and the usage delta add
        // no item.
        val items = fold(
            ev(1, E.ToolUse("t1", "Read", "a")), ev(2, E.Question("q1", "Which?", listOf("a", "b"), false)),
            ev(3, E.ToolResult("t1", "out", true)), ev(4, E.Answer("q1", listOf("b"))),
            ev(5, E.ToolResult("nobody", "x", false)), ev(6, E.Status("idle")), ev(7, E.UsageDelta(5)),
        )
        assertEquals(
            listOf(I.ToolRun(1, "t1", "Read", "a", "out", true), I.QuestionCard(2, "q1", "Which?", listOf("a", "b"), false, listOf("b"))),
            items,
        )
    }

    @Test
    fun groupsOnlyConsecutiveToolRuns() {
        // Runs a and b touch and form one group starting at seq 1. The note breaks the run, so c
        // stays a Single row, not a group of one.
        val rows = fold(
            ev(1, E.ToolUse("a", "Read", "")), ev(2, E.ToolUse("b", "Bash", "")), ev(3, E.Note("n")), ev(4, E.ToolUse("c", "Grep", "")),
        ).groupToolRuns()
        val group = rows[0] as TranscriptRow.Tools
        assertEquals(listOf("a", "b"), group.calls.map { it.id })
        assertEquals(1L, group.startSeq)
        assertTrue((rows[1] as TranscriptRow.Single).item is I.Note)
        assertTrue((rows[2] as TranscriptRow.Single).item is I.ToolRun)
        assertEquals(3, rows.size)
    }

    @Test
    fun unitsSplitParsedRepliesLongMessagesAndOpenPeerNotes() {
        // Three paragraphs of about 710 characters each, which the units below cut into three
        // chunks.
        val long = List(3) { "paragraph $it " + "x".repeat(700) }.joinToString("\n\n")
        val rows = fold(
            ev(1, E.Assistant("One\n\n<memory>likes tea</memory>\n\nTwo")), ev(2, E.Peer("critic", "A\n\nB")),
            ev(3, E.UserMessage("m", long, listOf("f.png"))), ev(4, E.UserMessage("m2", "short", emptyList())),
        ).groupToolRuns()
        val replies = ParsedReplies()
        // Before warm runs, the reply has no parsed form in replies and comes out as one Whole
        // unit.
        assertTrue(transcriptUnits(rows, replies, emptySet()).first() is U.Whole)
        warm(replies, unwarmedReplies(rows, replies))
        assertEquals(emptyList<I>(), unwarmedReplies(rows, replies))
        // Seq 2, the critic's note, is open, so its two paragraphs follow its PeerHead as
        // PeerBlocks. The reply splits around its memory tag into Block, Memory, Block, and the
        // short message stays Whole.
        val units = transcriptUnits(rows, replies, setOf(2L))
        assertEquals(
            listOf("Block", "Memory", "Block", "PeerHead", "PeerBlock", "PeerBlock", "UserChunk", "UserChunk", "UserChunk", "Whole"),
            units.map { it::class.simpleName },
        )
        assertEquals("likes tea", (units[1] as U.Memory).part.text)
        val chunks = units.filterIsInstance<U.UserChunk>()
        // Only the first chunk is marked first and only the last is marked last. The attachments
        // ride on the last chunk alone.
        assertEquals(listOf(true, false, false), chunks.map { it.first })
        assertEquals(listOf(false, false, true), chunks.map { it.last })
        assertEquals(listOf(emptyList(), emptyList(), listOf("f.png")), chunks.map { it.attachments })
        // With no peer note open, the two PeerBlocks drop out and 10 units become 8.
        assertEquals(8, transcriptUnits(rows, replies, emptySet()).size)
        // Counted from the newest unit: the first block of the reply is the oldest, the short message the newest.
        assertEquals(9, unitIndexFor(units, 1, 0))
        assertEquals(0, unitIndexFor(units, 4, 0))
        // A seq that no unit belongs to gives null.
        assertNull(unitIndexFor(units, 99, 0))
    }

    @Test
    fun recordKeepsQueuesInStepAndSetsTheBaselineOnce() {
        val oldestSeq = mutableLongStateOf(0)
        val hasGap = mutableStateOf(false)
        val queued = mutableStateOf(emptyList<QueuedMessage>())
        val commands = mutableStateOf(emptyList<Pair<String, String>>())
        val items = mutableStateOf(emptyList<I>())
        fun record(event: SeqEvent) = record(oldestSeq, hasGap, queued, commands, items, event)
        // The first event recorded, at seq 5, sets oldestSeq to 5 and sets hasGap. Later events
        // leave oldestSeq alone, as the last assertion checks.
        record(ev(5, E.MessageQueued("m1", "hi", emptyList())))
        assertEquals(5L, oldestSeq.longValue)
        assertTrue(hasGap.value)
        record(ev(6, E.CommandQueued("c1", "/compact")))
        record(ev(7, E.MessageQueued("m2", "yo", emptyList())))
        assertEquals(listOf("m1", "m2"), queued.value.map { it.id })
        assertEquals(listOf("c1" to "/compact"), commands.value)
        // A UserMessage whose id is queued takes it off the queue and adds a UserMsg row.
        // MessageDropped removes m2 and adds no row. CommandSent clears the queued command and
        // adds a CommandRow at its own seq.
        record(ev(8, E.UserMessage("m1", "hi", emptyList())))
        record(ev(9, E.MessageDropped("m2")))
        record(ev(10, E.CommandSent("c1", "/compact")))
        assertEquals(emptyList<QueuedMessage>(), queued.value)
        assertEquals(emptyList<Pair<String, String>>(), commands.value)
        assertEquals(listOf(I.UserMsg(8, "m1", "hi", emptyList()), I.CommandRow(10, "/compact")), items.value)
        assertEquals(5L, oldestSeq.longValue)
    }

    @Test
    fun applySetsStateAtOnceAndHoldsTheTranscriptWhileAway() {
        val contextTokens = mutableStateOf<Long?>(null)
        val model = mutableStateOf("sonnet")
        val mode = mutableStateOf("auto")
        val status = mutableStateOf("idle")
        val compactingSince = mutableStateOf<Double?>(null)
        val live = mutableStateOf(true)
        val held = mutableStateOf(emptyList<SeqEvent>())
        val items = mutableStateOf(emptyList<I>())
        val seq = AtomicLong()
        // The test names only the states its assertions read; the other arguments are fresh states
        // it does not check.
        fun apply(event: SeqEvent) = apply(
            seq, contextTokens, model, mode, status, compactingSince, live, held, mutableLongStateOf(0), mutableStateOf(true),
            mutableStateOf(emptyList()), mutableStateOf(emptyList()), items, event,
        )
        apply(ev(1, E.UsageDelta(1200)))
        // A Settings event with a null model keeps sonnet and changes only the mode.
        apply(ev(2, E.Settings(null, "plan")))
        assertEquals(1200L, contextTokens.value)
        assertEquals("sonnet" to "plan", model.value to mode.value)
        apply(ev(3, E.Status("compacting"), ts = 10.0))
        // A second compacting status keeps the start time of the first, 10.0, not 20.0; idle then
        // clears it.
        apply(ev(4, E.Status("compacting"), ts = 20.0))
        assertEquals(10.0, compactingSince.value)
        apply(ev(5, E.Status("idle")))
        assertNull(compactingSince.value)
        // These events change state only and add no transcript item.
        assertEquals(emptyList<I>(), items.value)
        // While live is false, the note at 6 is held instead of shown. Once something is held, the
        // note at 7 joins it in order even with live back on, and items stay empty.
        live.value = false
        apply(ev(6, E.Note("first")))
        live.value = true
        apply(ev(7, E.Note("second")))
        assertEquals(listOf(6L, 7L), held.value.map { it.seq })
        assertEquals(emptyList<I>(), items.value)
        // seq follows every applied event, held ones included.
        assertEquals(7L, seq.get())
    }

    @Test
    fun anchorRowIsTheLastRowStartingAtOrBeforeTheSeqButNotTheFirstUntilAllIsLoaded() {
        // The rows start at seqs 1, 5 and 9. The last argument is false while the transcript is
        // not loaded back to its first event.
        val anchorRow = screenFunction("anchorRow")
        val items = mutableStateOf(fold(ev(1, E.Note("a")), ev(5, E.Note("b")), ev(9, E.Note("c"))))
        // Seq 7 falls between 5 and 9 and anchors to 5; seq 100 anchors to the last row, 9.
        assertEquals(5L, anchorRow.invoke(null, items, 7L, false))
        assertEquals(9L, anchorRow.invoke(null, items, 100L, false))
        // For seq 3 only the first row qualifies, so it is refused until all is loaded. Seq 0
        // precedes every row and gives null either way.
        assertNull(anchorRow.invoke(null, items, 3L, false))
        assertEquals(1L, anchorRow.invoke(null, items, 3L, true))
        assertNull(anchorRow.invoke(null, items, 0L, true))
    }

    @Test
    fun loadOlderPageJoinsThePageBeforeAndEndsAtTheFirstEvent() {
        val id = StandIn.session("", *Array(50) { """{"type": "note", "text": "note ${it + 1}"}""" })
        val source = TranscriptSource(StandIn.settings, TranscriptAddress(id, null), File.createTempFile("cache", ".jsonl"))
        val loadOlderPage = screenFunction("loadOlderPage")
        // loadOlderPage is a suspend function, so its continuation goes in as the last reflective
        // argument. suspendCoroutineUninterceptedOrReturn supplies it and lets runBlocking wait
        // for the Boolean, whether the call returns at once or suspends.
        fun load(oldest: MutableLongState, more: MutableState<Boolean>, items: MutableState<List<I>>) =
            runBlocking {
                suspendCoroutineUninterceptedOrReturn<Any?> {
                    loadOlderPage.invoke(null, ParsedReplies(), oldest, source, more, items, 40, true, it)
                }
            }
        val more = mutableStateOf(true)
        val items = mutableStateOf(listOf<I>(I.Note(50, "note 50")))
        // With oldest at 0, the call returns false and leaves more true.
        assertEquals(false, load(mutableLongStateOf(0), more, items))
        assertTrue(more.value)
        val oldest = mutableLongStateOf(50)
        // From seq 50, the 40 older events, seqs 10 to 49, join before note 50, and oldest moves
        // to 10.
        assertEquals(true, load(oldest, more, items))
        assertEquals(10L, oldest.longValue)
        assertTrue(more.value)
        assertEquals((10L..50L).toList(), items.value.map { it.seq })
        // Only seqs 1 to 9 remain, so this page reaches the first event: oldest becomes 1 and more
        // turns false. A further call returns false and the 50 items stay.
        assertEquals(true, load(oldest, more, items))
        assertEquals(1L, oldest.longValue)
        assertFalse(more.value)
        assertEquals(false, load(oldest, more, items))
        assertEquals(50, items.value.size)
    }

    @Test
    fun followAfterAFailedOpenGoesOnFromAUsableCacheAndRewritesAnUnusableOne() = runBlocking {
        val note = """{"type": "note", "text": "n"}"""
        // Opens session [id] from a cache of [cachedFrom] while the server can't be reached (the probe unpassed), then
        // follows it to its next event: gives the seqs that the screen then shows and that the cache then holds.
        suspend fun followFromCache(cachedFrom: String, id: String): Pair<List<Long>, List<Long>> {
            val file = File.createTempFile("cache", ".jsonl")
            // The cache is written from session cachedFrom, then opened as session id, so passing
            // a different session gives a cache that does not match.
            TranscriptSource(StandIn.settings, TranscriptAddress(cachedFrom, null), file).apply {
                load(); page(3, 40, false); writeCache()
            }
            val source = TranscriptSource(StandIn.settings, TranscriptAddress(id, null), file)
            val cached = source.cached()!!
            val items = mutableStateOf(cached.fold(emptyList<I>(), ::foldEvent))
            val lastSeq = AtomicLong(cached.last().seq)
            val probePassed = mutableStateOf(false)
            val following = CoroutineScope(Dispatchers.Default).launch {
                follow(
                    lastSeq, source, probePassed, ParsedReplies(), items, mutableStateOf(emptyList()), mutableLongStateOf(1),
                    mutableStateOf(false), mutableStateOf(emptyList()), mutableStateOf(emptyList()), mutableStateOf(null),
                    mutableStateOf(""), mutableStateOf(""), mutableStateOf(""), mutableStateOf(null), mutableStateOf(true),
                    mutableStateOf(null),
                )
            }
            // Both waits poll every 50 ms and fail after 20 seconds. The event is posted only once
            // the probe has passed, and the second wait ends when lastSeq reaches that event's
            // seq.
            withTimeout(20_000) { while (!probePassed.value) delay(50) }
            val next = StandIn.event(id, note).getLong("seq")
            withTimeout(20_000) { while (lastSeq.get() != next) delay(50) }
            following.cancel()
            return items.value.map { it.seq } to file.readLines().map { JSONObject(it).getLong("seq") }
        }
        val kept = StandIn.session("", *Array(102) { note })
        // 102 notes are cached as seqs 1 to 102, and following the same session adds 103 to both
        // the screen and the file.
        assertEquals((1L..103L).toList() to (1L..103L).toList(), followFromCache(kept, kept))
        val gone = StandIn.session("", *Array(6) { note })
        // The cache holds seqs 1 to 6, but the four-event session it is opened as gets 5 as its
        // next seq. Afterwards the screen and the file hold 1 to 5 only.
        assertEquals((1L..5L).toList() to (1L..5L).toList(), followFromCache(gone, StandIn.session("", *Array(4) { note })))
    }

    @Test
    fun usageColourFollowsTheThresholds() {
        assertEquals(Color.Unspecified, usageGlyphColour(SessionUsage.NotMetered))
        // The six samples pair off across the 0.5 and 0.8 thresholds, and the three pairs have
        // three different colours.
        val colours = listOf(0.0, 0.49, 0.5, 0.79, 0.8, 1.0).map { usageGlyphColour(SessionUsage.Metered(it, "5h", null)) }
        assertEquals(colours[0], colours[1])
        assertEquals(colours[2], colours[3])
        assertEquals(colours[4], colours[5])
        assertEquals(3, colours.toSet().size)
    }
}
