package com.example.aiapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.example.wgapplink.ServerSettings
import kotlinx.coroutines.CoroutineScope

/** One transcript unit → its composables. Row toggles route through [toggleAnchored]. */
@Composable
private fun transcriptUnitContent(
    replies: ParsedReplies,
    summary: SessionSummary,
    following: Boolean,
    selection: SelectionState,
    toolSet: MutableState<Set<String>>,
    runSet: MutableState<Set<String>>,
    memorySet: MutableState<Set<String>>,
    peerSeqs: MutableState<Set<Long>>,
    scope: CoroutineScope,
    settings: ServerSettings,
    hold: TopEdgeHold,
    listState: LazyListState,
    touch: LastTouch,
    copyState: MutableState<String?>,
    groupSet: MutableState<Set<String>>,
    unit: TranscriptUnit,
) {
    // Each toggle lambda is remembered with following, selection and the unit as keys. It keeps
    // its identity across recompositions and is rebuilt only when one of those changes, so the
    // toggle always sees the current follow and selection state.
    when (unit) {
        is TranscriptUnit.Block -> {
            val b = unit
            MarkdownPiece(b.text, b.piece, replies)
        }
        is TranscriptUnit.PeerHead -> PeerHeadRow(
            item = unit.item,
            open = unit.open,
            onToggle = remember(following, selection, unit) { { togglePeer(peerSeqs, following, selection, unit.item.seq) } },
        )
        is TranscriptUnit.PeerBlock -> PeerBlockRow(
            block = unit,
            replies = replies,
            onToggle = remember(following, selection, unit) { { togglePeer(peerSeqs, following, selection, unit.seq) } },
        )
        is TranscriptUnit.UserChunk -> UserChunkRow(
            chunk = unit,
            settings = settings,
            sessionId = summary.id,
            callbacks = remember { iUserChunkCallback(copyState) },
        )
        is TranscriptUnit.Memory -> MemoryNote(
            note = unit.part,
            replies = replies,
            open = unit.part.text in memorySet.value,
            onToggle = remember(following, selection, unit) { { toggleMemory(memorySet, following, selection, unit.part.text) } },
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
                    // Pins the lambda's result to Unit so holdEdge is an (Int) -> Unit whatever
                    // withoutReadObservation returns.
                    Unit
                }
            }
            // Remembered per touch and row, so recomposing the same row reuses one handler
            // instance instead of handing pointerInput a new one each time.
            val onRowPointer = remember(touch, row) { iRowPointerHandler(touch, row) }
            // Every Whole row shares this wrapper. holdTopEdge and pointerInput are both keyed on
            // row.key, so a row with a new key gets fresh edge-hold and pointer handling.
            Box(
                modifier = Modifier.holdTopEdge(row.key, hold, holdEdge).pointerInput(row.key, onRowPointer),
                contentAlignment = Alignment.TopStart,
            ) {
                // isRowOpen is remembered without keys. This is sound because it reads
                // runSet.value when called rather than capturing the set. A PeerNote inside a
                // Whole row always renders closed with a no-op toggle, unlike PeerHead units,
                // which toggle peerSeqs.
                when (row) {
                    is TranscriptRow.Tools -> ToolGroup(
                        group = row,
                        expanded = row.id in toolSet.value,
                        onToggleGroup = remember(following, selection, touch, hold, row) {
                            { toggleAnchored(touch, hold, following, selection, row) { anchorRowAction(row, toolSet) } }
                        },
                        isRowOpen = remember { { id: String -> id in runSet.value } },
                        onToggleRow = remember(following, selection, touch, hold, row) { { id: String -> toolCardToggle(row, runSet, touch, hold, following, selection, id) } },
                        groupActions = remember(scope, settings, summary) { ToolGroupActions(settings, summary, scope, groupSet) },
                        renderRow = { item ->
                            toolRunContent(
                                item = item,
                                settings = settings,
                                summary = summary,
                                copyState = copyState,
                            )
                        },
                    )
                    is TranscriptRow.Single -> when (val item = row.item) {
                        is TranscriptItem.UserMsg -> UserBubble(
                            settings = settings,
                            sessionId = summary.id,
                            text = item.text,
                            attachments = item.attachments,
                            callbacks = remember { iUserMsgCallback(copyState) },
                        )
                        is TranscriptItem.AssistantMsg -> AssistantMessage(
                            text = item.text,
                            replies = replies,
                            memoryText = memorySet.value,
                            callbacks = remember(following, selection) { iAssistantMemoryCallback(memorySet, following, selection) },
                            selectable = true,
                        )
                        is TranscriptItem.ToolRun -> ToolCard(
                            run = item,
                            expanded = item.id in runSet.value,
                            onToggle = remember(following, selection, touch, hold, row, item) { { toolRunToggle(row, item, runSet, touch, hold, following, selection) } },
                            runActions = remember(scope, settings, summary) { ToolRunActions(settings, summary, scope, groupSet) },
                            renderRow = { inner ->
                                toolRunContent(
                                    item = inner,
                                    settings = settings,
                                    summary = summary,
                                    copyState = copyState,
                                )
                            },
                        )
                        is TranscriptItem.QuestionCard -> QuestionRow(
                            card = item,
                            actions = remember(scope, settings, summary) { QuestionActions(settings, summary, scope, groupSet) },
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
                            callbacks = remember { iImageCallback(copyState) },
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
