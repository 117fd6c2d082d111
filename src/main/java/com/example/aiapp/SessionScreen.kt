package com.example.aiapp

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One-tap threshold in milliseconds. */
private const val ONE_TAP_MS = 250L

/** Number of screens of history kept around the visible window. */
private const val HISTORY_SCREENS = 6

/** Page size for loading history. */
private const val HISTORY_PAGE = 40

/** Cushion added to a restoring fetch. */
private const val RESTORE_PAGE_CUSHION = 400

/** Hard cap on that restoring fetch. */
private const val RESTORE_PAGE_MAX = 4000

/** Diameter of the loading spinner. */
private val LOADING_SPINNER = Dp(48f)

/**
 * Reports how much this region's height changed while [hold] holds [key], so the
 * caller can shift the list by the same delta and keep the region's top edge in
 * place. The hold is released after the first reported change.
 */
@Composable
private fun Modifier.holdTopEdge(
    key: Any?,
    hold: TopEdgeHold,
    onHeightDelta: (Int) -> Unit,
): Modifier {
    // Last measured height of the region, kept across recompositions.
    val lastHeight = remember { LastHeight() }
    // Keyed so the callback never keeps a stale key, hold or delta handler.
    val onHeight = remember(lastHeight, hold, key, onHeightDelta) {
        { size: IntSize ->
            val prev = lastHeight.value
            // Stored on every measurement, even when not held, so a later hold reports only the
            // change since the latest size.
            lastHeight.value = size.height
            // Only report a change while this region is the one being held.
            if (prev != null && prev != size.height && hold.key == key) {
                // The hold is cleared before the callback runs, so the delta is reported only once
                // even if the callback causes another measurement.
                hold.key = null
                // For example, growing from 120 to 180 px reports +60, and shrinking reports a
                // negative value.
                onHeightDelta(size.height - prev)
            }
        }
    }
    return onSizeChanged(onHeight)
}

/**
 * Plain holder for the last height of the region measured by [holdTopEdge],
 * wrapped so it can be [remember]ed; `null` until known, so the first measurement
 * is a baseline rather than a false change.
 */
private class LastHeight(var value: Int? = null)

private fun send(
    context: Context, summary: SessionSummary, message: MutableState<TextFieldValue>,
    attachments: MutableState<List<String>>, settings: ServerSettings,
    title: MutableState<String>, scope: CoroutineScope, actionError: MutableState<String?>,
) {
    val text = message.value.text.trim()
    // Captured before the pending list is cleared below, so the send still receives these ids.
    val attached = attachments.value
    if (text.isEmpty() && attached.isEmpty()) return
    // What the server did not take goes back into the composer, unless something new was typed there, so that it is
    // not lost.
    fun restore(e: ApiException): Nothing {
        if (message.value.text.isEmpty()) {
            message.value = atEnd(text)
            saveDraft(context, summary.id, text)
        }
        attachments.value = attached + attachments.value
        throw e
    }
    // A leading slash counts as a command only when nothing is attached; with attachments the text
    // is sent as an ordinary message.
    if (text.startsWith("/") && attached.isEmpty()) {
        // A slash command is run as a command instead of being sent as a message.
        message.value = atEnd("")
        // The stored draft is cleared along with the field, so a command that runs is not restored
        // later.
        saveDraft(context, summary.id, "")
        // The prefix includes the space, so a bare "/rename" leaves the title alone. For "/rename
        // Notes ", the trim above gives "/rename  Notes", removing the prefix leaves " Notes", and
        // trimming that gives "Notes".
        val name = text.removePrefix("/rename ").trim()
        val renamed = if (text.startsWith("/rename ") && name.isNotEmpty()) name else null
        act(scope, actionError) {
            try {
                runCommand(settings, summary.id, text)
            } catch (e: ApiException) {
                restore(e)
            }
            // Show the new name right away.
            if (renamed != null) title.value = renamed
        }
        return
    }
    // Clear the composer and the pending attachments, then send the message.
    message.value = atEnd("")
    saveDraft(context, summary.id, "")
    attachments.value = emptyList()
    act(scope, actionError) {
        try {
            sendMessage(settings, summary.id, text, attached)
        } catch (e: ApiException) {
            restore(e)
        }
    }
}

/** Stage one attachment for sending and add its id to the pending attachments.
 *  A failure is shown as the action error. */
private fun attach(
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

private fun showUsage(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowUsage(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showSettings(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setShowSettings(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun composerHeight(state: MutableIntState): Int {
    return state.intValue
}

// Builds the render report, copies it to the clipboard and logs it, then resets the counters.
fun buildAndCopyReport(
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

private fun runScrollCheck(
    coroutineScope: CoroutineScope,
    showSettings: MutableState<Boolean>,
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
    input: MutableState<*>,
) {
    // The settings dialog is closed before the benchmark coroutine is launched.
    setShowSettings(showSettings, false)
    coroutineScope.launch {
        runBenchmark(
            context, coroutineScope, listState, flingBehavior, keyboard,
            view, openTools, timelineRows, units, openGroups, eventsState,
            input
        )
    }
}

private fun requestFiles(
    onFilesRequest: (FilesTarget) -> Unit,
    summary: SessionSummary
) {
    onFilesRequest(FilesTarget(
        setup = summary.setup,
        setupName = summary.setupName,
        cwd = summary.cwd?.takeIf {
            // A missing or blank working directory falls back to "~".
            it.isNotBlank()
        } ?: "~"
    ))
}

@Composable
private fun QueuedTail(
    queuedMessages: MutableState<List<QueuedMessage>>,
    refusedCommands: MutableState<List<Pair<String, String>>>,
    settings: ServerSettings,
    summary: SessionSummary,
    coroutineScope: CoroutineScope,
    viewedAttachment: MutableState<String?>
) {
    // Refused commands and queued messages, right-aligned like the user's own messages.
    if (queuedMessages(queuedMessages).isNotEmpty() ||
        commandPairs(refusedCommands).isNotEmpty()
    ) {
        Column(
            Modifier.padding(top = TRANSCRIPT_SPACING),
            horizontalAlignment = Alignment.End
        ) {
            // Refused commands first, then the queued messages.
            commandPairs(refusedCommands).forEach { (_, line) ->
                CommandBubble(line, true)
            }
            queuedMessages(queuedMessages).forEach { queued ->
                UserBubble(
                    settings, summary.id, queued.text, queued.attachments,
                    remember { { attachment: String -> viewedAttachment.value = attachment } },
                    true,
                    queued.refusal,
                    remember(coroutineScope, settings, summary, queued) {
                        {
                            takeBack(
                                coroutineScope, settings, summary, queuedMessages, queued.id
                            )
                        }
                    }
                )
            }
        }
    }
}

/** One transcript unit → its composables. Row toggles route through [toggleAnchored]. */
@Composable
private fun transcriptUnitContent(
    replies: ParsedReplies,
    summary: SessionSummary,
    hasSelection: Boolean,
    selection: SelectionState,
    expandedGroups: MutableState<Set<String>>,
    expandedTools: MutableState<Set<String>>,
    openMemories: MutableState<Set<String>>,
    expandedReplies: MutableState<Set<Long>>,
    scope: CoroutineScope,
    settings: ServerSettings,
    hold: TopEdgeHold,
    listState: LazyListState,
    touch: LastTouch,
    viewingImage: MutableState<String?>,
    actionError: MutableState<String?>,
    unit: TranscriptUnit,
) {
    // Each toggle lambda is remembered with hasSelection, selection and the unit as keys. It keeps
    // its identity across recompositions and is rebuilt only when one of those changes, so the
    // toggle always sees the current selection state.
    when (unit) {
        is TranscriptUnit.Block -> MarkdownPiece(unit.text, unit.piece, replies)
        is TranscriptUnit.PeerHead -> PeerHeadRow(
            item = unit.item,
            open = unit.open,
            onToggle = remember(hasSelection, selection, unit) { { togglePeer(expandedReplies, hasSelection, selection, unit.item.seq) } },
        )
        is TranscriptUnit.PeerBlock -> PeerBlockRow(
            block = unit,
            replies = replies,
            onToggle = remember(hasSelection, selection, unit) { { togglePeer(expandedReplies, hasSelection, selection, unit.seq) } },
        )
        is TranscriptUnit.UserChunk -> UserChunkRow(
            chunk = unit,
            settings = settings,
            sessionId = summary.id,
            onOpenImage = remember { { url: String -> openImage(viewingImage, url) } },
        )
        is TranscriptUnit.Memory -> MemoryNote(
            note = unit.part,
            replies = replies,
            open = unit.part.text in openMemories.value,
            onToggle = remember(hasSelection, selection, unit) { { toggleMemory(openMemories, hasSelection, selection, unit.part.text) } },
        )
        is TranscriptUnit.Whole -> {
            val row = unit.row
            // Shifts the list's scroll offset by the given delta without recording snapshot reads.
            val holdEdge = remember(listState) {
                { dy: Int ->
                    Snapshot.withoutReadObservation {
                        // Clamped so a negative delta never asks for a position above the first
                        // visible item's top, e.g. offset 10 with dy = -25 requests offset 0. The
                        // index stays the same, so only the offset within that item moves. Reading
                        // the scroll fields without observation keeps whatever scope calls this
                        // lambda from being invalidated on every scroll change.
                        listState.requestScrollToItem(
                            listState.firstVisibleItemIndex,
                            (listState.firstVisibleItemScrollOffset + dy).coerceAtLeast(0),
                        )
                    }
                }
            }
            // Remembered per touch and row, so recomposing the same row reuses one handler
            // instance instead of handing pointerInput a new one each time.
            val onRowPointer = remember(touch, row) { rowPointerHandler(touch, row) }
            // Every Whole row shares this wrapper. holdTopEdge and pointerInput are both keyed on
            // row.key, so a row with a new key gets fresh edge-hold and pointer handling.
            Box(
                modifier = Modifier.holdTopEdge(row.key, hold, holdEdge).pointerInput(row.key, onRowPointer),
                contentAlignment = Alignment.TopStart,
            ) {
                // isRowOpen is remembered without keys. This is sound because it reads
                // expandedTools.value when called rather than capturing the set. A PeerNote inside a
                // Whole row always renders closed with a no-op toggle, unlike PeerHead units,
                // which toggle expandedReplies.
                when (row) {
                    is TranscriptRow.Tools -> ToolGroup(
                        group = row,
                        expanded = row.id in expandedGroups.value,
                        onToggleGroup = remember(hasSelection, selection, touch, hold, row) {
                            { toggleAnchored(touch, hold, hasSelection, selection, row) { toggleToolSelection(row, expandedGroups) } }
                        },
                        isRowOpen = remember { { id: String -> id in expandedTools.value } },
                        onToggleRow = remember(hasSelection, selection, touch, hold, row) { { id: String -> onRunToggle(row, expandedTools, touch, hold, hasSelection, selection, id) } },
                        groupActions = remember(scope, settings, summary) { ToolGroupActions(settings, summary, scope, actionError) },
                        renderRow = { item ->
                            toolRunContent(
                                item = item,
                                settings = settings,
                                summary = summary,
                                viewingImage = viewingImage,
                            )
                        },
                    )
                    is TranscriptRow.Single -> when (val item = row.item) {
                        is TranscriptItem.UserMsg -> UserBubble(
                            settings = settings,
                            sessionId = summary.id,
                            text = item.text,
                            attachments = item.attachments,
                            onOpenImage = remember { { url: String -> openImage(viewingImage, url) } },
                        )
                        is TranscriptItem.AssistantMsg -> AssistantMessage(
                            text = item.text,
                            replies = replies,
                            openMemories = openMemories.value,
                            onToggleMemory = remember(hasSelection, selection) { { id: String -> toggleMemory(openMemories, hasSelection, selection, id) } },
                            selectable = true,
                        )
                        is TranscriptItem.ToolRun -> ToolCard(
                            run = item,
                            expanded = item.id in expandedTools.value,
                            onToggle = remember(hasSelection, selection, touch, hold, row, item) { { onToolRunToggle(row, item, expandedTools, touch, hold, hasSelection, selection) } },
                            runActions = remember(scope, settings, summary) { ToolRunActions(settings, summary, scope, actionError) },
                            renderRow = { inner ->
                                toolRunContent(
                                    item = inner,
                                    settings = settings,
                                    summary = summary,
                                    viewingImage = viewingImage,
                                )
                            },
                        )
                        is TranscriptItem.QuestionCard -> QuestionRow(
                            card = item,
                            onAnswer = remember(scope, settings, summary) { { picks: List<QuestionAnswer>, done: () -> Unit -> answerAll(settings, summary, scope, actionError, picks, done) } },
                        )
                        is TranscriptItem.ErrorMsg -> Text(
                            item.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        is TranscriptItem.ImageItem -> SessionImage(
                            settings = settings,
                            sessionId = summary.id,
                            pathRef = item.ref,
                            onOpenImage = remember { { url: String -> openImage(viewingImage, url) } },
                        )
                        is TranscriptItem.Note -> Text(
                            item.text,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        is TranscriptItem.CommandRow -> CommandBubble(item.text)
                        is TranscriptItem.ClearedNote -> ClearedRow()
                        is TranscriptItem.CompactedNote -> CompactedRow(item)
                        is TranscriptItem.LimitNote -> LimitRow(item)
                        is TranscriptItem.PeerNote -> PeerHeadRow(item, open = false, onToggle = {})
                    }
                }
            }
        }
    }
}

// Toggle a tool row's id in the tools selection.
private fun toggleToolSelection(
    row: TranscriptRow.Tools,
    selected: MutableState<Set<String>>
) {
    // Both branches below read the state again rather than reusing selectedIds, and all reads see
    // the same value within this call.
    val selectedIds = selected.toolsSelection()
    selected.setToolsSelection(
        if (row.id in selectedIds) {
            selected.toolsSelection() - row.id
        } else {
            selected.toolsSelection() + row.id
        }
    )
}

// Each run id is toggled on its own, so several runs can be selected at once.
private fun onRunToggle(
    row: TranscriptRow,
    selected: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    hasSelection: Boolean,
    selection: SelectionState,
    id: String,
) = toggleAnchored(touch, hold, hasSelection, selection, row) { toggleRunSelection(id, selected) }

private fun toggleRunSelection(id: String, selected: MutableState<Set<String>>) =
    selected.setRunSelection(if (id in selected.runSelection()) selected.runSelection() - id else selected.runSelection() + id)

@Composable
private fun AttachmentImage(settings: ServerSettings, session: SessionSummary, imagePreview: MutableState<List<String>>, ref: String) {
    // remember keeps one bound handler reference across recompositions instead of creating a new
    // one each time.
    SessionImage(settings, session.id, ref, remember { imagePreview::setImagePreviewHandler })
}

// Toggles a tool run's id in the run selection, anchored like the other row toggles.
private fun onToolRunToggle(
    row: TranscriptRow,
    item: TranscriptItem.ToolRun,
    selected: MutableState<Set<String>>,
    touch: LastTouch,
    hold: TopEdgeHold,
    hasSelection: Boolean,
    selection: SelectionState,
) = toggleAnchored(touch, hold, hasSelection, selection, row) { toggleRunSelection(item, selected) }

/**
 * This does the same toggle as the id overload, keyed by item.id.
 */
private fun toggleRunSelection(item: TranscriptItem.ToolRun, selected: MutableState<Set<String>>) =
    selected.setRunSelection(if (item.id in selected.runSelection()) selected.runSelection() - item.id else selected.runSelection() + item.id)

@Composable
private fun PreviewImage(settings: ServerSettings, session: SessionSummary, imagePreview: MutableState<List<String>>, ref: String) {
    // Same handler reference as AttachmentImage, also remembered once per call site.
    SessionImage(settings, session.id, ref, remember { imagePreview::setImagePreviewHandler })
}

// Jump to the newest message.
private fun jumpToLatest(scope: CoroutineScope, listState: LazyListState) {
    scope.launch { listState.scrollToLatest() }
}

/**
 * This applies the model directly, skipping the label and warning check in onModelChosen.
 */
private fun selectModel(settings: ServerSettings, session: SessionSummary, selected: String) =
    settings.setSessionModel(session.id, selected)

// The draft is saved on every change.
private fun onDraftChanged(
    context: Context,
    session: SessionSummary,
    draft: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    // The in-memory value, with its selection, is updated first, but only its text is persisted.
    draft.setDraft(value)
    saveDraft(context, session.id, value.text)
}

private fun MutableState<Boolean>.menuExpanded(): Boolean = value

private fun MutableState<Boolean>.setMenuExpanded(expanded: Boolean) {
    value = expanded
}

@Composable
private fun ColumnScope.AttachMenuItems(
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    expanded: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { Text(PHOTO_LABEL) },
        onClick = { imagePicker.launchImagePicker(expanded) },
    )
    DropdownMenuItem(
        text = { Text(FILE_LABEL) },
        onClick = { filePicker.launchFilePicker(expanded) },
    )
}

// Closes the menu and opens the photo picker for images only.
private fun ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>.launchImagePicker(expanded: MutableState<Boolean>) {
    // The menu is closed before the picker opens, so it stays closed whether the picker returns a
    // Uri or null on cancel.
    expanded.setMenuExpanded(false)
    // ImageOnly keeps videos out of the picker.
    launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

// Closes the menu and opens the document picker for any file type.
private fun ManagedActivityResultLauncher<Array<String>, Uri?>.launchFilePicker(expanded: MutableState<Boolean>) {
    expanded.setMenuExpanded(false)
    launch(arrayOf("*/*"))
}

// Changing to a model with a different label asks first when the session is worth warning about.
private fun onModelChosen(
    currentModel: MutableState<String>,
    status: MutableState<String>,
    contextTokens: MutableState<Long?>,
    items: MutableState<List<TranscriptItem>>,
    settings: ServerSettings,
    session: SessionSummary,
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    pendingModel: MutableState<String?>,
    selected: String,
) {
    // Only a change to a different label in a session worth warning about is held in pendingModel
    // for confirmation. Same-label changes, and any change when no warning is due, are applied
    // straight away, and a refusal shows as the action error.
    if (modelLabel(selected) != modelLabel(currentModel(currentModel)) &&
        worthWarningAbout(statusState(status), contextValue(contextTokens), transcriptItems(items))
    ) {
        pendingModel.value = selected
    } else {
        act(scope, actionError) { settings.setSessionModel(session.id, selected) }
    }
}

private fun selectPermissionMode(settings: ServerSettings, session: SessionSummary, selected: String) =
    settings.setSessionPermissionMode(session.id, selected)

private fun runProcessAction(
    next: ProcessAction,
    settings: ServerSettings,
    session: SessionSummary,
) = next.perform(settings, session.id)

private fun currentTokens(state: MutableState<Long>): Long? = state.value

// While the session is running, the send action is labelled as queueing.
private fun sendLabel(sessionRunning: Boolean): String =
    if (sessionRunning) "Queue" else "Send"

@Composable
private fun colour(action: ProcessAction): Color = when (action) {
    ProcessAction.Pause -> pauseColor
    ProcessAction.Stop -> stopColor
    ProcessAction.Start -> startColor
}

/**
 * The when has no else, so a new ProcessAction will not compile until it gets a branch here and in
 * colour.
 */
private fun ProcessAction.perform(settings: ServerSettings, sessionId: String) = when (this) {
    ProcessAction.Stop -> settings.stopSession(sessionId)
    // Pause interrupts the session rather than stopping it, and Stop maps to stopSession.
    ProcessAction.Pause -> settings.interruptSession(sessionId)
    ProcessAction.Start -> settings.startSession(sessionId)
}

/**
 * One status line: the current state on the left and the context size on the right.
 */
@Composable
private fun SessionStatusRow(
    status: String,
    compactingFor: Long?,
    contextTokens: Long?,
    modifier: Modifier = Modifier,
    subagent: Boolean = false,
) {
    // Counted on every recomposition of this row, so frequent status updates show up in the stats.
    DebugStats.count("status row recomposed")
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (status) {
            "compacting" -> {
                Text(
                    compactingLabel(compactingFor), color = commandColor,
                    style = MaterialTheme.typography.labelSmall,
                )
                LinearProgressIndicator(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    color = commandColor,
                    trackColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                )
            }
            "running" -> {
                CircularProgressIndicator(
                    modifier = Modifier.width(12.dp).height(12.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    "working", modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Each branch gives one child weight 1f (progress bar, spacer or label), so the
                // context label is always pushed to the row's right end; a branch without a
                // weighted child would leave it beside the status.
                Spacer(Modifier.weight(1f))
            }
            else -> {
                // A subagent that exits reads as "finished". Any status not listed here is shown
                // verbatim, so new states still appear.
                val label = when (status) {
                    "exited" -> if (subagent) "finished" else "exited"
                    "awaitingInput" -> "your turn"
                    "unknown" -> "can't tell"
                    "idle" -> "idle"
                    else -> status
                }
                Text(
                    label, modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // A null token count shows "context unknown" rather than a zero count.
        val contextLabel =
            if (contextTokens != null) "context ${tokens(contextTokens)}" else "context unknown"
        Text(
            contextLabel,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** An agent question in the transcript, shown as a card and answered in place. */
@Composable
private fun QuestionRow(
    card: TranscriptItem.QuestionCard,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            // The body takes a list of cards, so this single card is wrapped in a one-element
            // list.
            AskUserQuestionBody(listOf(card), onAnswer)
        }
    }
}

// Field value holding the text with the cursor placed after its last character.
private fun atEnd(text: String) = TextFieldValue(text, TextRange(text.length))

/**
 * Shows current on a bubble chip with a menu of options; onPick is only called with a value
 * different from current.
 */
@Composable
fun PickerButton(
  current: String,
  options: List<String>,
  onPick: (String) -> Unit
) {
  // Menu state is remembered per composition, so it resets to closed if this button leaves
  // composition.
  var open by remember { mutableStateOf(false) }
  // Starts at 0, so the first click is never swallowed; uptimeMillis is monotonic, so wall-clock
  // changes cannot block reopening.
  var lastDismissAt by remember { mutableLongStateOf(0L) }
  // Wrap the trigger and its menu in a Box so DropdownMenu anchors to the button.
  Box {
    BubbleButton(onClick = {
      // Anti-reopen: if the popup was just dismissed by an outside tap, this click would
      // both close it (already), and reopen it (because the click fires after dismiss).
      // 250ms is short enough that real user reopen still happens, long enough to swallow
      // the spurious reopen.
      if (SystemClock.uptimeMillis() - lastDismissAt > 250L) open = true
    }) {
      // One ellipsized line keeps a long value from growing the chip.
      Text(current, style = MaterialTheme.typography.bodySmall,
        maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // DropdownMenu = floating popup anchored to the button (vs ModalBottomSheet which slides
    // up from the bottom).
    //
    // Menu shape: matches the bubble shape buttons via [bubbleMenuShape] so popups read as a
    // sibling of the chips that opened them.
    //
    //   * No explicit background override. DropdownMenu's internal Surface picks
    //     `MaterialTheme.colorScheme.surface` itself, which tracks the active Material3
    //     palette automatically.
    //   * No explicit contentColor override. Material3 menu items inherit their text color
    //     from the popup surface, which is `colorScheme.onSurface`.
    //   * No explicit shadow elevation override.
    DropdownMenu(
      expanded = open,
      onDismissRequest = { open = false; lastDismissAt = SystemClock.uptimeMillis() },
      // Non-focusable popup that is not clipped to the window bounds; back press and
      // outside taps keep their default dismiss behavior.
      properties = PopupProperties(
        focusable = false,
        clippingEnabled = false,
      ),
      // Match the looped pill shape the opening button wears, so the popup reads as a
      // sibling of the chips that opened it.
      shape = bubbleMenuShape,
    ) {
      // An empty list opens an empty popup; duplicate strings give identical items.
      options.forEach { opt ->
        DropdownMenuItem(
          text = { Text(opt) },
          onClick = {
            open = false
            // Picking the current value again just closes the menu.
            if (opt != current) onPick(opt)
          },
        )
      }
    }
  }
}

/**
 * FLAG_DEBUGGABLE is one bit of flags, so it is tested by masking.
 */
private fun debuggable(context: Context): Boolean {
  return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
}

/**
 * @param share content arriving from the share sheet: its files become
 *   pending attachments and its text is appended to the draft once this
 *   session has opened. [onShareTaken] is called as soon as it is taken.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SessionScreen(
    settings: ServerSettings,
    summary: SessionSummary,
    onBack: () -> Unit,
    onFiles: (FilesTarget) -> Unit,
    share: ShareRequest? = null,
    onShareTaken: () -> Unit = {},
    subagent: SubagentSummary? = null,
) {
    DebugStats.count("session screen recomposed")
    val isSubagent = subagent != null
    val address = TranscriptAddress(summary.id, subagent?.id)
    val scope = rememberCoroutineScope()
    val hold = remember { TopEdgeHold() }
    val items = remember { mutableStateOf<List<TranscriptItem>>(emptyList()) }
    val status = remember { mutableStateOf(subagent?.status ?: summary.status) }
    // A subagent shows no context token count.
    val contextTokens = remember(address) { mutableStateOf(if (isSubagent) null else summary.contextTokens) }
    val compactingSince = remember { mutableStateOf<Double?>(null) }
    val compactingFor = remember { mutableStateOf<Long?>(null) }
    val streamError = remember { mutableStateOf<String?>(null) }
    val actionError = remember { mutableStateOf<String?>(null) }
    val acting = remember { mutableStateOf(false) }

    // A subagent session has no composer, so it starts from an empty draft.
    val context = LocalContext.current
    val input =
        remember(summary.id) {
            // Keyed on the session id, so switching sessions loads that session's draft.
            mutableStateOf(atEnd(if (isSubagent) "" else loadDraft(context, summary.id)))
        }
    val modelSwitch = remember { mutableStateOf<String?>(null) }
    // The command last picked from the suggestions; they stay hidden while
    // the input still holds exactly that command.
    val pickedCommand = remember { mutableStateOf<String?>(null) }
    val picks = rememberSelectionState()
    val hasSelection = picks.selectedTexts.isNotEmpty()
    val expandedTools = remember { mutableStateOf<Set<String>>(emptySet()) }
    val expandedGroups = remember { mutableStateOf<Set<String>>(emptySet()) }
    val everGrouped = remember { mutableStateOf<Set<String>>(emptySet()) }
    val expandedReplies = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val openMemories = remember { mutableStateOf<Set<String>>(emptySet()) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    val pendingAttachments = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val title = remember(summary.id) { mutableStateOf(summary.title) }
    val model = remember { mutableStateOf(summary.model) }
    val permissionMode = remember { mutableStateOf(summary.permissionMode ?: "auto") }
    val offeredModels = remember { mutableStateOf<List<String>>(emptyList()) }
    val owner = LocalLifecycleOwner.current
    val lastSeq = remember { AtomicLong(0L) }
    // Bumped to throw away the loaded transcript and open it again.
    val generation = remember(summary.id) { mutableIntStateOf(0) }
    // Keyed on the server, so each server gets its own cache.
    val cache = remember(settings) { TranscriptCache(cacheRoot(context, settings)) }
    val source =
        remember(address, generation.intValue) { TranscriptSource(settings, address, cache.session(address)) }
    // Keyed on generation, so a reload starts a fresh probe, anchor and restore.
    val probePassed = remember(address, generation.intValue) { mutableStateOf(false) }
    val probing = remember(address, generation.intValue) { mutableStateOf(true) }
    val oldestSeq = remember { mutableLongStateOf(0L) }
    val anchor = remember(address, generation.intValue) { loadScrollAnchor(context, address.cachePath) }
    val restoring = remember(address, generation.intValue) { mutableStateOf(anchor != null) }
    val queued = remember { mutableStateOf<List<QueuedMessage>>(emptyList()) }
    val waitingCommands = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val working = sessionWorking(status.value)
    val moreHistory = remember { mutableStateOf(true) }
    val loadingHistory = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val replies = remember(address) { ParsedReplies() }
    val listState = remember(address) { LazyListState() }
    val flingBehavior = ScrollableDefaults.flingBehavior()
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    // At newest means the list cannot scroll backward.
    val atNewest = remember { derivedStateOf { !listState.canScrollBackward } }
    val held = remember { mutableStateOf<List<SeqEvent>>(emptyList()) }
    // Rebuilt only when the rows change, not once per recomposition.
    val rows = remember(items.value) { items.value.groupToolRuns() }
    val warmedTick = remember { mutableIntStateOf(0) }
    val units =
        remember(rows, expandedReplies.value, warmedTick.intValue) {
            transcriptUnits(rows, replies, expandedReplies.value)
        }

    // Replies for new rows are parsed here. warmedTick is bumped because replies is not observable
    // state, and units must be rebuilt once the parsing is done.
    LaunchedEffect(rows) {
        val unwarmed = unwarmedReplies(rows, replies)
        if (unwarmed.isNotEmpty()) {
            warm(replies, unwarmed)
            warmedTick.intValue++
        }
    }
    val currentUnits = rememberUpdatedState(units)
    val touch = remember { LastTouch() }

    // A tool group seen for the first time opens if one of its calls is
    // already expanded.
    LaunchedEffect(rows) {
        // everGrouped makes each group open automatically at most once, so a group the reader
        // later closes stays closed.
        val fresh = rows.filterIsInstance<TranscriptRow.Tools>().filter { it.id !in everGrouped.value }
        if (fresh.isEmpty()) return@LaunchedEffect
        expandedGroups.value =
            expandedGroups.value +
                fresh.filter { group -> group.calls.any { it.id in expandedTools.value } }.map { it.id }
        everGrouped.value = everGrouped.value + fresh.map { it.id }
    }

    LaunchedEffect(compactingSince.value) {
        val since = compactingSince.value
        if (since == null) {
            compactingFor.value = null
            return@LaunchedEffect
        }
        while (true) {
            // The server time is in seconds as a Double, so now is converted to seconds too: with
            // since at 1000.5 and now at 1012.9 s, 12 is shown. It is held at 0 if the device
            // clock is behind, and the loop is cancelled when compactingSince changes.
            compactingFor.value = (System.currentTimeMillis() / 1000.0 - since).toLong().coerceAtLeast(0L)
            delay(1000L)
        }
    }

    LaunchedEffect(address, generation.intValue) {
        // Folds the page off the main thread only to warm the reply cache. The folded list is then
        // discarded, and the events are applied one by one on the main thread, which keeps all
        // state writes there.
        suspend fun open(page: List<SeqEvent>) {
            withContext(Dispatchers.IO) {
                var folded = emptyList<TranscriptItem>()
                for (event in page) {
                    // UsageDelta events are skipped in this fold because they are not needed to
                    // warm replies.
                    if (event.event !is SessionEvent.UsageDelta) {
                        folded = foldEvent(folded, event)
                    }
                }
                warm(replies, folded)
            }
            for (event in page) {
                apply(
                    lastSeq, contextTokens, model, permissionMode, status, compactingSince, atNewest, held,
                    oldestSeq, moreHistory, queued, waitingCommands, items, event,
                )
            }
        }

        try {
            val cached = withContext(Dispatchers.IO) { source.cached() }
            if (cached != null) {
                open(cached)
                // The cached events may be older than the summary, so status, model and permission
                // mode are reset from the summary after the cache is applied.
                status.value = subagent?.status ?: summary.status
                if (!isSubagent) {
                    model.value = summary.model
                    permissionMode.value = summary.permissionMode ?: "auto"
                }
                // A cached compacting marker is cleared unless the summary still says compacting.
                if (status.value != "compacting") {
                    compactingSince.value = null
                }
                // With no saved anchor the cached transcript is shown at once. With an anchor,
                // ready waits until the scroll position has been restored.
                if (anchor == null) {
                    ready.value = true
                }
            }
            // The cache is only checked when one was loaded.
            val usable = cached != null && withContext(Dispatchers.IO) { source.usable() }
            if (usable) {
                probePassed.value = true
            } else {
                // An unusable cache is discarded and lastSeq reset to 0 before the full load, so
                // new events are not folded onto stale items.
                if (cached != null) {
                    dropLoadedTranscript(replies, items, held, oldestSeq, moreHistory, queued, waitingCommands)
                    lastSeq.set(0L)
                }
                open(withContext(Dispatchers.IO) { source.load() })
                probePassed.value = true
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        } finally {
            // Cleared even on failure, so the follow effect below can still start.
            probing.value = false
        }

        // Page back until the saved anchor's row is loaded, then scroll to it.
        try {
            if (anchor != null) {
                while (moreHistory.value && anchorRow(items, anchor.seq, false) == null) {
                    // The gap is how far the oldest loaded seq still sits above the anchor. A
                    // negative gap asks for a default page; otherwise the page covers the gap plus
                    // RESTORE_PAGE_CUSHION, within 1 to RESTORE_PAGE_MAX. For example, oldestSeq 5000
                    // and anchor 4200 ask for 1200 events, and a gap of 10000 asks for 4000.
                    val gap = oldestSeq.longValue - anchor.seq
                    val more =
                        if (gap < 0L) {
                            loadOlderPage(replies, oldestSeq, source, moreHistory, items)
                        } else {
                            loadOlderPage(
                                replies, oldestSeq, source, moreHistory, items,
                                (gap + RESTORE_PAGE_CUSHION).coerceIn(1L, RESTORE_PAGE_MAX.toLong()).toInt(), false,
                            )
                        }
                    // Stops when the source returns nothing more, so a missing anchor seq cannot
                    // loop forever.
                    if (!more) break
                }
                val row = anchorRow(items, anchor.seq, !moreHistory.value)
                if (row != null) {
                    val index =
                        snapshotFlow { unitIndexFor(currentUnits.value, row, anchor.unit) }.first { it != null }!!
                    // The list position is taken as one past the unit index.
                    listState.scrollToItem(index + 1, anchor.offset)
                }
            }
        } catch (e: ApiException) {
            streamError.value = e.message
        }
        // Both flags are set even after an error, so the spinner never stays up.
        restoring.value = false
        ready.value = true
        // With no anchor, one older page is fetched ahead of time. loadingHistory is the same
        // guard the near-top loader checks, so the two never fetch at once.
        if (anchor == null && moreHistory.value && !loadingHistory.value) {
            loadingHistory.value = true
            try {
                loadOlderPage(replies, oldestSeq, source, moreHistory, items)
            } catch (e: ApiException) {
                // The older page stays unloaded; scrolling up tries again.
            } finally {
                loadingHistory.value = false
            }
        }
        // Runs last, after the transcript is open and any history has been paged in.
        withContext(Dispatchers.IO) { cache.keep(source, summary) }
    }

    // Following starts only once the transcript is ready and the probe has finished.
    // repeatOnLifecycle stops it below STARTED and restarts it on return.
    LaunchedEffect(address, ready.value, generation.intValue, owner) {
        if (!ready.value) return@LaunchedEffect
        snapshotFlow { probing.value }.first { !it }
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            follow(
                lastSeq, source, probePassed, replies, items, held, oldestSeq, moreHistory, queued,
                waitingCommands, contextTokens, model, permissionMode, status, compactingSince, atNewest,
                streamError,
            )
        }
    }

    // The source is rebuilt when the address or generation changes, so the old one is closed here,
    // and also when the screen leaves.
    DisposableEffect(address, generation.intValue) {
        onDispose { source.close() }
    }

    if (!isSubagent) {
        LaunchedEffect(summary.id, owner) {
            // Marks the session read each time the screen is resumed, not only once.
            owner.repeatOnLifecycle(Lifecycle.State.RESUMED) { markRead(context, summary) }
        }
    }

    LaunchedEffect(listState) {
        // Held events are applied only when the reader is at the newest end.
        snapshotFlow { atNewest.value && held.value.isNotEmpty() }
            .collect { release ->
                if (release) releaseHeld(held, oldestSeq, moreHistory, queued, waitingCommands, items)
            }
    }

    // Skips the starting position, so only positions the reader scrolled to are saved. Restarted with each
    // generation, whose restoring flag it reads.
    LaunchedEffect(listState, generation.intValue) {
        // Emits null while a scroll is in progress, so only settled positions reach saveAnchor.
        snapshotFlow {
            if (listState.isScrollInProgress) {
                null
            } else {
                Triple(
                    listState.firstVisibleItemIndex,
                    listState.firstVisibleItemScrollOffset,
                    listState.canScrollBackward,
                )
            }
        }
            .drop(1)
            .collect { position -> saveAnchor(context, address, restoring, currentUnits, position) }
    }

    val unitSizes = remember(address) { HashMap<Any, Int>() }
    LaunchedEffect(listState, moreHistory.value, generation.intValue) {
        snapshotFlow { listState.layoutInfo }
            .collect { info ->
                loadOlderNearTop(
                    info, unitSizes, restoring, moreHistory, loadingHistory, currentUnits, replies, oldestSeq,
                    source, items,
                )
            }
    }

    if (!isSubagent) {
        LaunchedEffect(summary.setupName, summary.provider) {
            // If fetching fails the list stays empty, which hides the model picker.
            offeredModels.value =
                try {
                    withContext(Dispatchers.IO) { fetchModels(settings, summary) }
                } catch (e: Exception) {
                    emptyList()
                }
        }
    }

    val photoPicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia(),
            remember {
                { uri: Uri? ->
                    if (uri != null) {
                        attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
                    }
                }
            },
        )
    val filePicker =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
            remember {
                { uri: Uri? ->
                    if (uri != null) {
                        attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
                    }
                }
            },
        )

    LaunchedEffect(share) {
        // onShareTaken is called before any work is done, so the same share is not handled twice.
        val request = share ?: return@LaunchedEffect
        onShareTaken()
        for (uri in request.uris) {
            attach(scope, context, settings, summary, pendingAttachments, actionError, uri)
        }
        val text = request.text
        if (text != null) {
            // Shared text goes on a new line after a non-blank draft; otherwise it replaces the
            // blank draft.
            input.value =
                atEnd(if (input.value.text.isNotBlank()) input.value.text + "\n" + text else text)
            saveDraft(context, summary.id, input.value.text)
        }
    }

    val feed = if (isSubagent) null else rememberUsageFeed(settings)
    val usage = feed?.forSession(summary) ?: SessionUsage.NotMetered
    RecordFrames()
    val showUsage = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val composerHeight = remember { mutableIntStateOf(0) }
    val ime = WindowInsets.ime
    val navigationBars = WindowInsets.navigationBars
    val imeVisible = WindowInsets.isImeVisible
    val copyReport =
        remember(context, rows, units, listState) {
            { buildAndCopyReport(context, rows, units, listState, items, expandedTools, expandedGroups) }
        }
    val runCheck =
        remember(scope, context, listState, flingBehavior, input, view, rows, units) {
            {
                runScrollCheck(
                    scope, showSettings, context, listState, flingBehavior, focusRequester, view, expandedTools, rows,
                    units, expandedGroups, items, input,
                )
            }
        }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphButton(BACK_GLYPH, "Back", onBack)
                Spacer(Modifier.width(GLYPH_BUTTON_MARGIN))
                Column(Modifier.weight(1f)) {
                    if (subagent != null) {
                        Text(subagent.title, style = MaterialTheme.typography.titleMedium)
                        Text(
                            title.value,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        Text(title.value, style = MaterialTheme.typography.titleMedium)
                        Text(
                            summary.setupName + " \u00b7 " + summary.provider,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                if (!isSubagent) {
                    Row {
                        GlyphButton(USAGE_GLYPH, "Usage", { showUsage.value = true }, colour = usageGlyphColour(usage))
                        GlyphButton(FOLDER_GLYPH, "Files", { requestFiles(onFiles, summary) })
                        GlyphButton(SETTINGS_GLYPH, "Session settings", { showSettings.value = true })
                    }
                }
            }
            if (!isSubagent) {
                SessionUsageBar(usage)
            }
            (streamError.value ?: actionError.value)?.let { error ->
                Text(
                    error,
                    Modifier.padding(16.dp, 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val restoringNow = restoring.value
            // Hidden while the saved position is being restored, so the jump isn't seen.
            val shown = !restoringNow
            Box(
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .padding(bottom = with(LocalDensity.current) { composerHeight.intValue.toDp() })
                    .then(if (imeVisible) Modifier.imePadding() else Modifier)
            ) {
                Box(Modifier.fillMaxSize()) {
                    TranscriptList(
                        units,
                        listState,
                        moreHistory.value,
                        picks,
                        Modifier.fillMaxSize().drawWithContent { if (shown) drawContent() },
                        { QueuedTail(queued, waitingCommands, settings, summary, scope, viewingImage) },
                    ) { unit ->
                        transcriptUnitContent(
                            replies, summary, hasSelection, picks, expandedGroups, expandedTools, openMemories,
                            expandedReplies, scope, settings, hold, listState, touch, viewingImage, actionError,
                            unit,
                        )
                    }
                }
                if (!ready.value || restoringNow) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center).size(LOADING_SPINNER))
                }
                if (!atNewest.value) {
                    Surface(
                        onClick = { jumpToLatest(scope, listState) },
                        modifier =
                            Modifier.align(Alignment.BottomCenter)
                                .padding(bottom = 12.dp)
                                .semantics { contentDescription = "Jump to latest" },
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    ) {
                        Text("\u2193", Modifier.padding(12.dp))
                    }
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomCenter)
                .fillMaxWidth()
                .onSizeChanged { composerHeight.intValue = it.height }
                .graphicsLayer {
                    // Lifts the composer by the keyboard height less the navigation bar inset,
                    // which is already below it. For example, ime 900 px and navigation bars 48 px
                    // give -852. The value is never positive.
                    translationY =
                        if (imeVisible) {
                            -(ime.getBottom(this) - navigationBars.getBottom(this)).coerceAtLeast(0).toFloat()
                        } else {
                            0f
                        }
                }
                .background(MaterialTheme.colorScheme.background)
        ) {
            modelSwitch.value?.let { target ->
                ModelSwitchWarning(
                    modelLabel(model.value),
                    modelLabel(target),
                    { modelSwitch.value = null },
                    {
                        modelSwitch.value = null
                        act(scope, actionError) { selectModel(settings, summary, target) }
                    },
                )
            }
            SessionStatusRow(status.value, compactingFor.value, contextTokens.value, Modifier, isSubagent)
            if (!isSubagent) {
                val suggestions =
                    if (input.value.text == pickedCommand.value) emptyList()
                    else suggestedCommands(input.value.text)
                CommandSuggestions(suggestions, { command ->
                    input.value = atEnd(command.typed())
                    saveDraft(context, summary.id, input.value.text)
                    pickedCommand.value = command.typed()
                })
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    PendingAttachments(settings, summary.id, pendingAttachments.value, {
                        pendingAttachments.value = pendingAttachments.value - it
                    })
                    OutlinedTextField(
                        value = input.value,
                        onValueChange = {
                            input.value = it
                            saveDraft(context, summary.id, it.text)
                        },
                        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                        placeholder = { Text("Message") },
                        maxLines = 4,
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        val menuOpen = remember { mutableStateOf(false) }
                        Box {
                            BubbleButton({ menuOpen.value = true }) { Text("+") }
                            DropdownMenu(
                                expanded = menuOpen.value,
                                onDismissRequest = { menuOpen.value = false },
                                properties = PopupProperties(clippingEnabled = false),
                                shape = bubbleMenuShape,
                            ) {
                                AttachMenuItems(photoPicker, filePicker, menuOpen)
                            }
                        }
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            if (offeredModels.value.isNotEmpty()) {
                                PickerButton(modelLabel(model.value), listOf("default") + offeredModels.value) {
                                    onModelChosen(
                                        model, status, contextTokens, items, settings, summary, scope,
                                        actionError, modelSwitch, it,
                                    )
                                }
                            }
                            PickerButton(permissionMode.value, PERMISSION_MODES) { chosen ->
                                act(scope, actionError) { selectPermissionMode(settings, summary, chosen) }
                            }
                        }
                        // While working the button pauses. An exited session can be started, and
                        // any other status offers stop.
                        val action =
                            when {
                                working -> ProcessAction.Pause
                                status.value == "exited" -> ProcessAction.Start
                                else -> ProcessAction.Stop
                            }
                        Button(
                            onClick = {
                                acting.value = true
                                act(scope, actionError, { acting.value = false }) {
                                    runProcessAction(action, settings, summary)
                                }
                            },
                            enabled = !acting.value,
                            colors = actionButtonColors(colour(action)),
                        ) {
                            Glyph(
                                action.glyph,
                                Modifier.semantics { contentDescription = action.label },
                                LocalContentColor.current,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Button(
                            onClick = {
                                send(context, summary, input, pendingAttachments, settings, title, scope, actionError)
                            },
                            enabled = input.value.text.isNotBlank() || pendingAttachments.value.isNotEmpty(),
                            colors = actionButtonColors(if (working) queueColor else sendColor),
                        ) {
                            Glyph(
                                if (working) QUEUE_GLYPH else SEND_GLYPH,
                                Modifier.semantics { contentDescription = sendLabel(working) },
                                LocalContentColor.current,
                            )
                        }
                    }
                }
            }
        }
    }

    viewingImage.value?.let { image ->
        SessionImageViewer(settings, summary.id, image) { viewingImage.value = null }
    }
    if (showUsage.value) {
        feed?.let { UsageDialog(it) { showUsage.value = false } }
    }
    if (showSettings.value) {
        // Null until the size has been read from the source.
        val cachedBytes = remember(summary.id, generation.intValue) { mutableStateOf<Long?>(null) }
        LaunchedEffect(summary.id, generation.intValue) {
            cachedBytes.value = withContext(Dispatchers.IO) { source.cachedBytes() }
        }
        SessionSettingsDialog(
            settings,
            summary.id,
            title.value,
            {
                title.value = it
                showSettings.value = false
            },
            if (summary.takesEffort) summary.effort else null,
            summary.takesEffort,
            cachedBytes.value,
            {
                reloadTranscript(
                    scope, showSettings, lastSeq, source, replies, items, held, oldestSeq, moreHistory, queued,
                    waitingCommands, ready, generation,
                )
            },
            { showSettings.value = false },
            copyReport,
            runCheck,
        )
    }
}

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

private fun oldestSeqValue(state: MutableLongState): Long = state.longValue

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

private fun setTranscriptItems(state: MutableState<List<TranscriptItem>>, value: List<TranscriptItem>) = run { state.value = value }

private fun setSeqEvents(state: MutableState<List<SeqEvent>>, value: List<SeqEvent>) = run { state.value = value }

private fun setOldestSeq(state: MutableLongState, value: Long) = run { state.longValue = value }

private fun setQueued(state: MutableState<List<QueuedMessage>>, value: List<QueuedMessage>) = run { state.value = value }

private fun setCommandPairs(
    state: MutableState<List<Pair<String, String>>>,
    value: List<Pair<String, String>>,
) = run { state.value = value }

private fun setContext(state: MutableState<Long?>, value: Long?) = run { state.value = value }

private fun setModel(state: MutableState<String>, value: String) = run { state.value = value }

private fun setPermissionMode(state: MutableState<String>, value: String) = run { state.value = value }

private fun setCompactStartTs(state: MutableState<Double?>, value: Double?) = run { state.value = value }

private fun setStatusState(state: MutableState<String>, value: String) = run { state.value = value }

private fun isLive(state: State<Boolean>): Boolean = state.value

private fun MutableState<Set<String>>.toolsSelection(): Set<String> = value

private fun MutableState<Set<String>>.setToolsSelection(ids: Set<String>) = run { value = ids }

private fun MutableState<Set<String>>.runSelection(): Set<String> = value

private fun MutableState<Set<String>>.setRunSelection(ids: Set<String>) = run { value = ids }

private fun MutableState<List<String>>.setImagePreviewHandler(ref: String) = run { value = listOf(ref) }

private fun MutableState<TextFieldValue>.setDraft(draft: TextFieldValue) = run { value = draft }

/**
 * Clears the loaded transcript together with the state the event fold reads: parsed replies, buffered events,
 * the seq baseline and the queued messages and commands.
 */
internal fun dropLoadedTranscript(
    replies: ParsedReplies,
    transcript: MutableState<List<TranscriptItem>>,
    pendingEvents: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
    hasGap: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    commandPairs: MutableState<List<Pair<String, String>>>,
) {
    setTranscriptItems(transcript, emptyList())
    replies.clear()
    setSeqEvents(pendingEvents, emptyList())
    // A zero baseline makes the next recorded event set the baseline again in record.
    setOldestSeq(oldestSeq, 0)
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
    oldestSeq: MutableLongState,
    hasGap: MutableState<Boolean>,
    queued: MutableState<List<QueuedMessage>>,
    commandPairs: MutableState<List<Pair<String, String>>>,
    transcript: MutableState<List<TranscriptItem>>,
    event: SeqEvent,
) {
    // The first event sets the seq baseline; a baseline above 1 means earlier events are missing.
    if (oldestSeqValue(oldestSeq) == 0L) {
        // The baseline is only set while it is zero, that is, on the first event after a reset.
        setOldestSeq(oldestSeq, event.seq)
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
    atNewest: State<Boolean>,
    pendingEvents: MutableState<List<SeqEvent>>,
    oldestSeq: MutableLongState,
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
    if (isLive(atNewest) && seqEvents(pendingEvents).isEmpty()) {
        record(oldestSeq, hasGap, queued, commandPairs, transcript, event)
        return
    }
    // Status, settings and context above have already taken effect for a buffered event; only the
    // transcript fold is postponed.
    setSeqEvents(pendingEvents, seqEvents(pendingEvents) + event)
}

/**
 * Clears the selection instead of running [action] when [hasSelection] is set.
 */
private fun expanding(
    hasSelection: Boolean,
    selection: SelectionState,
    action: () -> Unit,
) {
    // While hasSelection is set, a tap only clears the selection and never toggles the row.
    if (hasSelection) {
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
    hasSelection: Boolean,
    selection: SelectionState,
    row: TranscriptRow,
    action: () -> Unit,
) = expanding(hasSelection, selection) {
    // The edge is pinned only when the last touch hit this same row high up. The toggle runs
    // either way.
    if (touch.key == row.key && touch.high) pinEdge.key = row.key
    action()
}

/**
 * The start seq of the last row that begins at or before [heldSeq], or null when there is none or it is the first row
 * of a transcript that is not [complete], which older events may still extend.
 */
private fun anchorRow(
    transcript: MutableState<List<TranscriptItem>>,
    heldSeq: Long,
    complete: Boolean,
): Long? {
    val rows = transcriptItems(transcript).groupToolRuns()
    // The search runs in list order, not by value. For example, with start seqs 1, 5 and 9, a
    // heldSeq of 7 gives 5, a heldSeq of 3 matches only the first row and gives null (1 once the
    // transcript is complete), and a heldSeq of 0 gives -1 and so null.
    val index = rows.indexOfLast { it.startSeq <= heldSeq }
    return if (index > 0 || index == 0 && complete) rows[index].startSeq else null
}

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
    pageSize: Int = HISTORY_PAGE,
    coalesce: Boolean = true,
): Boolean {
    // Zero means there is no anchor to page before. An empty transcript has no history either.
    if (oldestSeq.longValue == 0L) {
        if (transcript.value.isEmpty()) hasMoreOlder.value = false
        return false
    }
    val page = withContext(Dispatchers.IO) {
        val events = source.page(oldestSeq.longValue, pageSize, coalesce)
        // Fold off the main thread, in the order the source returns them; UsageDelta events are skipped.
        events.takeIf { it.isNotEmpty() }?.let {
            // Results and answers already read after the page complete its tool runs and question cards.
            val later =
                source.from(oldestSeq.longValue).filter { it.event is SessionEvent.ToolResult || it.event is SessionEvent.Answer }
            val older = (events + later).fold(emptyList<TranscriptItem>()) { acc, ev ->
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
            if (q.id != messageId) q else q.copy(refusal = failure)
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

@Composable
private fun UserChunkRow(
    chunk: TranscriptUnit.UserChunk,
    settings: ServerSettings,
    sessionId: String,
    onOpenImage: (String) -> Unit,
) {
    val shape = Modifier.padding(start = 48.dp).cardPiece(
        chunk.first, chunk.last, MaterialTheme.colorScheme.primaryContainer,
    )
    Column(shape, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(chunk.text, color = MaterialTheme.colorScheme.onPrimaryContainer)
        chunk.attachments.forEachIndexed { i, attName ->
            if (i > 0 || chunk.text.isNotEmpty()) Spacer(Modifier.height(4.dp))
            Attachment(settings, sessionId, attName, onOpenImage)
        }
    }
}

@Composable
private fun UserBubble(
    settings: ServerSettings, sessionId: String, text: String,
    attachments: List<String> = emptyList(), onOpenImage: (String) -> Unit,
    pending: Boolean = false, refusal: String? = null, onTakeBack: (() -> Unit)? = null,
) {
    // A pending bubble uses the surface-variant colour; when it can be taken
    // back, tapping it does so.
    Box(Modifier.fillMaxWidth()) {
    // The full-width Box lets CenterEnd push the card to the end edge, and the 48 dp start padding
    // keeps a long bubble from reaching the start edge.
    Card(
        modifier = Modifier.align(Alignment.CenterEnd).padding(start = 48.dp)
            .then(if (onTakeBack != null) Modifier.clickable(onClick = onTakeBack)
                .semantics { contentDescription = "Waiting to be read; tap to take it back" } else Modifier),
        colors = CardDefaults.cardColors(
            containerColor = if (pending) MaterialTheme.colorScheme.surfaceVariant
                else MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            if (text.isNotEmpty()) {
                Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer)
            }
            attachments.forEachIndexed { i, att ->
                if (i > 0 || text.isNotEmpty()) Spacer(Modifier.height(4.dp))
                Attachment(settings, sessionId, att, onOpenImage)
            }
            if (refusal != null) {
                // This spacer is drawn even when there is no text or attachment above it.
                Spacer(Modifier.height(4.dp))
                RefusalText(refusal, MaterialTheme.colorScheme.onTertiaryContainer)
                Text("(posted, refused, attempt saved)", style =
                    MaterialTheme.typography.labelSmall)
            }
        }
    }
    }
}

/** The row whose top edge is held in place through its next change of height; null when none is. */
class TopEdgeHold {
    var key: Any? = null
}

/** The row last touched by a quick tap, and whether that tap was in the row's upper half. */
class LastTouch {
    var key: Any? = null
    var high = false
}

/** Notes a quick tap on [row] in [touch], in the initial pass, so before the row's own toggle runs. */
private fun rowPointerHandler(touch: LastTouch, row: TranscriptRow): suspend PointerInputScope.() -> Unit = {
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val up = waitForUpOrCancellation(PointerEventPass.Initial)
        if (up != null && up.uptimeMillis - down.uptimeMillis <= ONE_TAP_MS) {
            touch.key = row.key
            touch.high = down.position.y < size.height / 2
        }
    }
}

// The newest end of the list, where the tail sits, is its first position.
private suspend fun LazyListState.scrollToLatest() = animateScrollToItem(0)

/**
 * Loads an older page once the units above the topmost visible one come within [HISTORY_SCREENS] screens: units are
 * measured as they show, in [unitSizes], and the rest taken at their average height.
 */
private suspend fun loadOlderNearTop(
    info: LazyListLayoutInfo,
    unitSizes: HashMap<Any, Int>,
    restoring: MutableState<Boolean>,
    moreHistory: MutableState<Boolean>,
    loadingHistory: MutableState<Boolean>,
    units: State<List<TranscriptUnit>>,
    replies: ParsedReplies,
    oldestSeq: MutableLongState,
    source: TranscriptSource,
    items: MutableState<List<TranscriptItem>>,
) {
    for (visible in info.visibleItemsInfo) unitSizes[visible.key] = visible.size
    if (restoring.value || !moreHistory.value || loadingHistory.value) return
    val top = info.visibleItemsInfo.lastOrNull() ?: return
    val screen = info.viewportSize.height.coerceAtLeast(1)
    val average = unitSizes.values.sum() / unitSizes.size.coerceAtLeast(1)
    val above = units.value.take((units.value.size - top.index).coerceAtLeast(0)).sumOf { unitSizes[it.key] ?: average }
    if (above > HISTORY_SCREENS * screen) return
    loadingHistory.value = true
    try {
        loadOlderPage(replies, oldestSeq, source, moreHistory, items, HISTORY_PAGE)
    } catch (e: ApiException) {
        // The page stays unloaded; the next change of layout tries again.
    } finally {
        loadingHistory.value = false
    }
}
