package com.example.aiapp

import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fetch the page of history before [oldestSeq] and fold it into the displayed transcript.
 * Returns whether it advanced; sets `hasMoreOlder` false when there is nothing earlier.
 */
private suspend fun loadOlderPage(
    replies: ParsedReplies,
    oldestSeq: MutableLongState,
    source: TranscriptSource,
    hasMoreOlder: MutableState<Boolean>,
    transcript: MutableState<List<TranscriptItem>>,
    pageSize: Int = 40,
    coalesce: Boolean = true,
): Boolean {
    // Zero means there is no anchor to page before. This returns without touching hasMoreOlder.
    if (oldestSeq.longValue == 0L) return false
    val page = withContext(Dispatchers.IO) {
        val events = source.page(oldestSeq.longValue, pageSize, coalesce)
        // Fold off the main thread, in the order the source returns them; UsageDelta events are skipped.
        events.takeIf { it.isNotEmpty() }?.let {
            val older = events.fold(emptyList<TranscriptItem>()) { acc, ev ->
                if (ev.event is SessionEvent.UsageDelta) acc else foldEvent(acc, ev)
            }
            // The anchor moves to the first returned seq even when every event was a UsageDelta
            // and the fold produced nothing.
            events.first().seq to older
        }
    }
    if (page == null) {
        hasMoreOlder.value = false
        return false
    }
    val (sinceSeq, olderItems) = page
    oldestSeq.longValue = sinceSeq
    // Seq 1 is treated as the first event, so a page starting at seq 1 ends paging. For example, a
    // page whose first event is 1 sets this false, and one starting at 41 keeps it true.
    hasMoreOlder.value = oldestSeq.longValue > 1L

    // Older items go before the transcript already shown.
    val merged = joinPages(olderItems, transcript.value)
    warm(replies, merged)
    transcript.value = merged
    return true
}

/**
 * Take a queued message back from this session on the server, then record on its queue row
 * the error, if any.
 */
private fun takeBack(
    scope: CoroutineScope,
    settings: ServerSettings,
    summary: SessionSummary,
    queue: MutableState<List<QueuedMessage>>,
    messageId: String,
) {
    scope.launch {
        val failure = try {
            withContext(Dispatchers.IO) { takeBackQueued(settings, summary.id, messageId) }
            null
        } catch (e: ApiException) {
            e.message ?: "this message could not be taken back"
        }
        // Only the matching row changes, and success writes null, which clears an earlier error.
        // If the row is gone, the queue is left as it was.
        queue.value = queue.value.map { q ->
            if (q.id != messageId) q else q.copy(refusalError = failure)
        }
    }
}

private fun openImage(viewedImage: MutableState<String?>, url: String?) {
    viewedImage.value = url
}

private fun toggleMemory(
    expanded: MutableState<Set<String>>,
    selecting: Boolean,
    selection: SelectionState,
    id: String,
) {
    expanding(selecting, selection) {
        expanded.value = if (id in expanded.value) expanded.value - id else expanded.value + id
    }
}

private fun togglePeer(
    expanded: MutableState<Set<Long>>,
    selecting: Boolean,
    selection: SelectionState,
    seq: Long,
) {
    expanding(selecting, selection) {
        expanded.value = if (seq in expanded.value) expanded.value - seq else expanded.value + seq
    }
}

/**
 * Run [op] off the main thread, put its [ApiException] message (or null on success) into
 * [error], then call [onDone].
 */
private fun act(
    scope: CoroutineScope,
    error: MutableState<String?>,
    onDone: () -> Unit = {},
    op: () -> Unit,
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) { op() }
            error.value = null
        } catch (e: ApiException) {
            error.value = e.message
        } finally {
            // Runs after failure or cancellation as well as success.
            onDone()
        }
    }
}
/**
 * Answer each question in [picks] off the main thread, one call per question. Stops at the
 * first failure, which is reported in [error].
 */
private fun answerAll(
    settings: ServerSettings,
    summary: SessionSummary,
    scope: CoroutineScope,
    error: MutableState<String?>,
    picks: List<QuestionAnswer>,
    onDone: () -> Unit,
) = act(scope, error, onDone) {
    // A thrown ApiException ends the loop, but answers already sent are not undone.
    for (pick in picks) answerQuestion(settings, summary.id, pick.questionId, pick.answers)
}
