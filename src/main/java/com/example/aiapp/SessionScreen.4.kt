package com.example.aiapp

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    anchored: Boolean,
    selection: SelectionState,
    id: String,
) = toggleAnchored(touch, hold, anchored, selection, row) { toggleRunSelection(id, selected) }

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
    anchored: Boolean,
    selection: SelectionState,
) = toggleAnchored(touch, hold, anchored, selection, row) { toggleRunSelection(item, selected) }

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
private fun onScrollToLatest(scope: CoroutineScope, listState: LazyListState) {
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
    context.saveDraft(session.id, value.text)
}

private fun MutableState<Boolean>.menuExpanded(): Boolean = value

private fun MutableState<Boolean>.setMenuExpanded(expanded: Boolean) {
    value = expanded
}

@Composable
private fun ColumnScope.ImageMenuItems(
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
    context: MutableState<Long>,
    items: MutableState<List<TranscriptItem>>,
    settings: ServerSettings,
    session: SessionSummary,
    scope: CoroutineScope,
    showSpinner: MutableState<Boolean>,
    pendingModel: MutableState<String>,
    selected: String,
) {
    // Only a change to a different label in a session worth warning about is held in pendingModel
    // for confirmation. Same-label changes, and any change when no warning is due, are applied
    // straight away with the spinner flag.
    if (modelLabel(selected) != modelLabel(currentModel.currentModel()) &&
        worthWarningAbout(status.sessionStatus(), context.contextTokens(), items.transcript())
    ) {
        pendingModel.setPendingModel(selected)
    } else {
        scope.act(showSpinner) { settings.setSessionModel(session.id, selected) }
    }
}

private fun selectPermissionMode(settings: ServerSettings, session: SessionSummary, selected: String) =
    settings.setSessionPermissionMode(session.id, selected)

private fun performFromMenu(
    next: ProcessAction,
    settings: ServerSettings,
    session: SessionSummary,
) = next.perform(settings, session.id)

private fun currentTokens(state: MutableState<Long>): Long? = state.value

// Clear the busy flag and kick off the stream.
private fun startStream(
    scope: CoroutineScope,
    showSpinner: MutableState<Boolean>,
    nextId: AtomicLong,
    prompt: TranscriptSource,
    baseline: ParsedReplies?,
    output: MutableState<String>,
    components: MutableState<List<RichPart>?>,
    startedAt: MutableLongState,
    toolEvents: MutableState<Map<String, ToolEvent>>,
    status: MutableState<String>,
    simpleBubbles: MutableState<Boolean>,
    placeholderKind: MutableState<PlaceholderKind>,
    preserved: MutableIntState,
) {
    // The busy flag is cleared on the calling thread before the coroutine is even scheduled, so it
    // is already off when streamReply starts.
    showSpinner.setBusy(false)
    scope.launch {
        streamReply(
            nextId = nextId,
            prompt = prompt,
            baseline = baseline,
            output = output,
            components = components,
            startedAt = startedAt,
            toolEvents = toolEvents,
            status = status,
            simpleBubbles = simpleBubbles,
            placeholderKind = placeholderKind,
            preserved = preserved,
        )
    }
}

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
