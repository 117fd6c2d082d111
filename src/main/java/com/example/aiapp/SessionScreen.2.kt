package com.example.aiapp

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun SessionScreen_send(
    context: Context, summary: SessionSummary, message: MutableState<TextFieldValue>,
    attachments: MutableState<List<String>>, settings: ServerSettings,
    title: MutableState<String>, scope: CoroutineScope, actionError: MutableState<String?>,
) {
    val text = message.value.text.trim()
    // Captured before the pending list is cleared below, so the send still receives these ids.
    val attached = attachments.value
    if (text.isEmpty() && attached.isEmpty()) return
    // A leading slash counts as a command only when nothing is attached; with attachments the text
    // is sent as an ordinary message.
    if (text.startsWith("/") && attached.isEmpty()) {
        // A slash command is run as a command instead of being sent as a message.
        message.value = atEnd("")
        // The stored draft is cleared along with the field, so the command text is not restored
        // later.
        saveDraft(context, summary.id, "")
        // The prefix includes the space, so a bare "/rename" leaves the title alone. For "/rename
        // Notes ", the trim above gives "/rename  Notes", removing the prefix leaves " Notes", and
        // trimming that gives "Notes".
        val name = text.removePrefix("/rename ").trim()
        val renamed = if (text.startsWith("/rename ") && name.isNotEmpty()) name else null
        SessionScreen_act(scope, actionError) {
            runCommand(settings, summary.id, text)
            // Show the new name right away.
            if (renamed != null) title.value = renamed
        }
        return
    }
    // Clear the composer and the pending attachments, then send the message.
    message.value = atEnd("")
    saveDraft(context, summary.id, "")
    attachments.value = emptyList()
    SessionScreen_act(scope, actionError) {
        sendMessage(settings, summary.id, text, attached)
    }
}

/** Stage one attachment for sending and add its id to the pending attachments.
 *  A failure is shown as the action error. */
private fun SessionScreen_attach(
    scope: CoroutineScope, context: Context, settings: ServerSettings,
    summary: SessionSummary, attachments: MutableState<List<String>>,
    status: MutableState<String?>, uri: Uri,
) {
    scope.launch {
        try {
            val id = withContext(Dispatchers.IO) { stageAttachment(context, settings, summary, uri) }
            // Ids are appended as each staging finishes, so several attachments picked together
            // end up in completion order.
            attachments.value = attachments.value + id
            // A successful stage clears any earlier error.
            status.value = null
        } catch (e: ApiException) {
            // Only ApiException is shown here; other exception types are not caught.
            status.value = e.message
        }
    }
}

private fun SessionScreen_lambda_147(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun SessionScreen_lambda_148(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun SessionScreen_lambda_150(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun SessionScreen_lambda_151(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun SessionScreen_lambda_153(state: MutableIntState): Int {
    return state.intValue
}

// Builds the render report, copies it to the clipboard and logs it, then resets the counters.
fun SessionScreen_buildAndCopyReport(
    context: Context, timelineRows: List<TranscriptRow>, units: List<TranscriptUnit>,
    listState: LazyListState, rawEvents: MutableState<List<TranscriptItem>>,
    openTools: MutableState<Set<String>>, openGroups: MutableState<Set<String>>,
    extraLines: List<String> = emptyList(),
) {
    val env = buildString {
        append("device: ").append(Build.MODEL).append(" (").append(Build.MANUFACTURER).append("), ")
        append("Android ").append(Build.VERSION.RELEASE).append("\n")
        append("build: ").append(if (debuggable(context)) "debug" else "release")
    }
    val pre = listOf(
        "  " + rawEvents.value.size + " events, " + timelineRows.size + " rows, " + units.size + " units loaded",
        "  viewport " + listState.layoutInfo.viewportSize.height + "px, " +
            listState.layoutInfo.visibleItemsInfo.size + " units visible",
        visibleUnits(units, listState.layoutInfo.visibleItemsInfo, 1),
        "  " + openTools.value.size + " tool calls and " + openGroups.value.size + " groups open",
    )
    val hz = refreshHz(context)
    // The same refresh rate feeds both the live lines and the phase lines, so their figures match.
    val live = FrameStats.lines(hz)
    val drawPair = FrameStats.drawPhase()
    val draws = drawAccounting(drawPair.first, drawPair.second)
    val crash = lastCrash(context)
    val text = debugReport(
        env, pre, live, draws, crash, extraLines, FrameStats.phaseLines(hz)
    )
    copyToClipboard(context, "ai-app render report", text)
    Log.i("ai-app", text)
    // Cleared only after the report is copied and logged, so each crash appears in one report.
    clearCrash(context)
    // Reset the counters so the next report covers a fresh interval.
    FrameStats.reset(); DebugStats.reset()
    Toast.makeText(context, "Copied render report", Toast.LENGTH_SHORT).show()
}

private fun SessionScreen_lambda_157_0(
    coroutineScope: CoroutineScope,
    benchModeState: MutableState<Boolean>,
    context: Context,
    listState: LazyListState,
    flingBehavior: FlingBehavior,
    keyboard: FocusRequester,
    view: View,
    openTools: MutableState<Set<String>>,
    timelineRows: List<TranscriptRow>,
    units: List<TranscriptUnit>,
    openGroups: MutableState<Set<String>>,
    eventsState: MutableState<List<TranscriptItem>>,
    replyTruncated: MutableState<*>,
) {
    // The bench-mode flag is cleared before the benchmark coroutine is launched.
    SessionScreen_lambda_151(benchModeState, false)
    coroutineScope.launch {
        SessionScreen_runBenchmark(
            context, coroutineScope, listState, flingBehavior, keyboard,
            view, openTools, timelineRows, units, openGroups, eventsState,
            replyTruncated
        )
    }
}

private fun SessionScreen_lambda_158_0_0_1_1_0(
    onFilesRequest: (FilesTarget) -> Unit,
    summary: SessionSummary
) {
    onFilesRequest((FilesTarget(
        setup = summary.setup,
        setupName = summary.setupName,
        cwd = summary.cwd?.takeIf {
            // A missing or blank working directory falls back to "~".
            it.isNotBlank()
        } ?: "~"
    )))
}

@Composable
private fun SessionScreen_lambda_158_0_3_0_1(
    queuedMessages: MutableState<List<QueuedMessage>>,
    refusedCommands: MutableState<List<Pair<String, String>>>,
    settings: ServerSettings,
    summary: SessionSummary,
    coroutineScope: CoroutineScope,
    viewedAttachment: MutableState<String?>
) {
    // Refused commands and queued messages, right-aligned like the user's own messages.
    if (SessionScreen_lambda_88(queuedMessages).isNotEmpty() ||
        SessionScreen_lambda_91(refusedCommands).isNotEmpty()
    ) {
        Column(
            Modifier.padding(top = TRANSCRIPT_SPACING),
            horizontalAlignment = Alignment.End
        ) {
            // Refused commands first, then the queued messages.
            SessionScreen_lambda_91(refusedCommands).forEach { (_, line) ->
                CommandBubble(line, true)
            }
            SessionScreen_lambda_88(queuedMessages).forEach { queued ->
                UserBubble(
                    settings, summary.id, queued.text, queued.attachments,
                    remember { { attachment: String -> viewedAttachment.value = attachment } },
                    true,
                    queued.refusal,
                    remember(coroutineScope, settings, summary, queued) {
                        {
                            SessionScreen_takeBack(
                                coroutineScope, settings, summary, queuedMessages, queued.id
                            )
                        }
                    }
                )
            }
        }
    }
}
