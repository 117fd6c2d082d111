package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.atomic.AtomicLong

// Readers and writers for the state holders of the session screen.
private fun transcriptItems(state: MutableState<List<TranscriptItem>>): List<TranscriptItem> = state.value

private fun statusState(state: MutableState<String>): String = state.value

private fun contextValue(state: MutableState<Long?>): Long? = state.value

private fun compactStartTs(state: MutableState<Double?>): Double? = state.value

private fun elapsedMs(state: MutableState<Long?>): Long? = state.value

private fun sessionTitle(state: MutableState<String>): String = state.value

private fun cwd(state: MutableState<String>): String = state.value

private fun autoScroll(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoScroll(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

private fun inputValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun draft(state: MutableState<String>): String = state.value

private fun search(state: MutableState<String>): String = state.value

private fun expandedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun selectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun collapsedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun seenSeqs(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun pendingIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun errorText(state: MutableState<String>): String = state.value

private fun history(state: MutableState<List<String>>): List<String> = state.value

private fun label(state: MutableState<String>): String = state.value

private fun currentModel(state: MutableState<String>): String = state.value

private fun currentPermissionMode(state: MutableState<String>): String = state.value

private fun suggestions(state: MutableState<List<String>>): List<String> = state.value

internal fun scrollIndex(state: MutableIntState): Int = state.intValue

internal fun menuOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuOpen(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

private fun sending(state: MutableState<Boolean>): Boolean = state.value

private fun setSending(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

private fun lastSeqValue(state: MutableLongState): Long = state.longValue

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

private fun queuedMessages(state: MutableState<List<QueuedMessage>>): List<QueuedMessage> = state.value

private fun commandPairs(state: MutableState<List<Pair<String, String>>>): List<Pair<String, String>> = state.value

internal fun hasGap(state: MutableState<Boolean>): Boolean = state.value

private fun setHasGap(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

internal fun isCollapsed(state: MutableState<Boolean>): Boolean = state.value

internal fun setCollapsed(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

private fun showTools(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowTools(
    state: MutableState<Boolean>,
    value: Boolean,
) = run { state.value = value }

internal fun seqEvents(state: MutableState<List<SeqEvent>>): List<SeqEvent> = state.value

private fun pendingCount(state: MutableIntState): Int = state.intValue

/**
 * Clears the loaded transcript together with the state the event fold reads: parsed replies, buffered events,
 * the seq baseline and the queued messages and commands.
 */
internal fun dropLoadedTranscript(
    replies: ParsedReplies,
    transcript: MutableState<List<TranscriptItem>>,
    pendingEvents: MutableState<List<SeqEvent>>,
    lastSeq: MutableLongState,
    hasGap: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    commandPairs: MutableState<List<Pair<String, String>>>,
) {
    setTranscriptItems(transcript, emptyList())
    replies.clear()
    setSeqEvents(pendingEvents, emptyList())
    // A zero baseline makes the next recorded event set the baseline again in record.
    setLastSeq(lastSeq, 0)
    // The cleared transcript counts as having a gap until the next recorded event recomputes the
    // flag from its seq.
    setHasGap(hasGap, true)
    setQueued(queued, emptyList())
    setCommandPairs(commandPairs, emptyList())
}

/**
 * Folds one event into the transcript and keeps the queued follow-up messages and commands in step:
 * a queued message or command is added, and removed again once it is sent or dropped.
 */
internal fun record(
    lastSeq: MutableLongState,
    hasGap: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    commandPairs: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // The first event sets the seq baseline; a baseline above 1 means earlier events are missing.
    if (lastSeqValue(lastSeq) == 0L) {
        // The baseline is only set while it is zero, that is, on the first event after a reset.
        setLastSeq(lastSeq, event.seq)
        setHasGap(hasGap, event.seq > 1L)
    }
    when (val current = event.event) {
        is SessionEvent.MessageQueued -> {
            setQueued(
                queued,
                queuedMessages(queued) + QueuedMessage(current.id, current.text, current.attachments),
            )
        }
        is SessionEvent.UserMessage -> {
            // This removes every queued message with this id. An unknown id leaves the list
            // unchanged.
            val remaining = queuedMessages(queued).filter { it.id != current.id }
            setQueued(queued, remaining)
        }
        is SessionEvent.MessageDropped -> {
            val remaining = queuedMessages(queued).filter { it.id != current.id }
            setQueued(queued, remaining)
        }
        is SessionEvent.CommandQueued -> {
            // A repeated id adds a second pair. CommandSent later removes all pairs with that id.
            setCommandPairs(commandPairs, commandPairs(commandPairs) + (current.id to current.text))
        }
        is SessionEvent.CommandSent -> {
            val remaining = commandPairs(commandPairs).filter { it.first != current.id }
            setCommandPairs(commandPairs, remaining)
        }
        else -> {}
    }
    // Every event is folded, including kinds the branches above ignore, and this happens after the
    // queues are updated.
    setTranscriptItems(transcript, foldEvent(transcriptItems(transcript), event))
}

/**
 * Applies one session event: updates the seq counter, context size, settings and status, then either folds
 * the event into the transcript or buffers it in [pendingEvents].
 */
internal fun apply(
    seqCounter: AtomicLong,
    contextTokens: MutableState<Long?>,
    model: MutableState<String>,
    mode: MutableState<String>,
    status: MutableState<String>,
    compactStartTs: MutableState<Double?>,
    autoScroll: State<Boolean>,
    pendingEvents: MutableState<List<SeqEvent>>,
    lastSeq: MutableLongState,
    hasGap: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    commandPairs: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // This is set to each applied event's seq even when it is lower, so the counter follows the
    // latest event rather than the highest seq.
    seqCounter.set(event.seq)
    // The context size is updated before the UsageDelta return, so usage deltas change the context
    // but never reach the transcript or the buffer.
    setContext(contextTokens, contextAfter(contextValue(contextTokens), event.event))
    val current = event.event
    if (current is SessionEvent.UsageDelta) return
    if (current is SessionEvent.Settings) {
        // A null field in Settings leaves the current model or mode as it is.
        current.model?.let { setModel(model, it) }
        current.permissionMode?.let { setPermissionMode(mode, it) }
    }
    if (current is SessionEvent.Status) {
        // The compaction start is kept from the first "compacting" status and cleared when the status leaves it.
        setCompactStartTs(
            compactStartTs,
            if (current.state != "compacting") {
                null
            } else if (statusState(status) == "compacting") {
                compactStartTs(compactStartTs)
            } else {
                event.ts
            },
        )
        setStatusState(status, current.state)
    }
    // Once events are buffered, later ones are buffered too so they keep their order.
    if (isLive(autoScroll) && seqEvents(pendingEvents).isEmpty()) {
        record(lastSeq, hasGap, queued, commandPairs, transcript, event)
        return
    }
    // Status, settings and context above have already taken effect for a buffered event; only the
    // transcript fold is postponed.
    setSeqEvents(pendingEvents, seqEvents(pendingEvents) + event)
}

/**
 * Clears the selection instead of running [action] when [stable] is set.
 */
private fun expanding(
    stable: Boolean,
    selection: SelectionState,
    action: () -> Unit,
) {
    // While stable is set, a tap only clears the selection and never toggles the row.
    if (stable) {
        selection.clear()
    } else {
        action()
    }
}

/**
 * Toggles [row] through [action], first pinning the top edge to the row when the last touch was high on it.
 */
private fun toggleAnchored(
    touch: LastTouch,
    pinEdge: TopEdgeHold,
    stable: Boolean,
    selection: SelectionState,
    row: TranscriptRow,
    action: () -> Unit,
) = expanding(stable, selection) {
    // The edge is pinned only when the last touch hit this same row high up. The toggle runs
    // either way.
    if (touch.key == row.key && touch.high) pinEdge.key = row.key
    action()
}

/**
 * The start seq of the last row that begins at or before [heldSeq], or null when there is none or it is the first row.
 */
private fun anchorRow(
    transcript: MutableState<List<TranscriptItem>>,
    heldSeq: Long,
): Long? {
    val rows = transcriptItems(transcript).groupToolRuns()
    // The search runs in list order, not by value. For example, with start seqs 1, 5 and 9, a
    // heldSeq of 7 gives 5, a heldSeq of 3 matches only the first row and gives null, and a
    // heldSeq of 0 gives -1 and so null.
    val index = rows.indexOfLast { it.startSeq <= heldSeq }
    return if (index > 0) rows[index].startSeq else null
}
