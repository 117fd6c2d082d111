package com.example.aiapp

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.rememberSelectionState
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.example.wgapplink.ServerSettings
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

private val LOADING_SPINNER = 48.dp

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
    val foldedRows = remember { mutableStateOf<Set<String>>(emptySet()) }
    val viewingImage = remember { mutableStateOf<String?>(null) }
    val pendingAttachments = remember { mutableStateOf<List<String>>(emptyList()) }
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
                while (moreHistory.value && anchorRow(items, anchor.seq) == null) {
                    // The gap is how far the oldest loaded seq still sits above the anchor. A
                    // negative gap asks for a default page; otherwise the page covers the gap plus
                    // 400, within 1 to 4000. For example, oldestSeq 5000 and anchor 4200 ask for
                    // 1200 events, and a gap of 10000 asks for 4000.
                    val gap = oldestSeq.longValue - anchor.seq
                    val more =
                        if (gap < 0L) {
                            loadOlderPage(replies, oldestSeq, source, moreHistory, items)
                        } else {
                            loadOlderPage(
                                replies, oldestSeq, source, moreHistory, items,
                                (gap + 400L).coerceIn(1L, 4000L).toInt(), false,
                            )
                        }
                    // Stops when the source returns nothing more, so a missing anchor seq cannot
                    // loop forever.
                    if (!more) break
                }
                val row = anchorRow(items, anchor.seq)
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

    // Skips the starting position, so only positions the reader scrolled to are saved.
    LaunchedEffect(listState) {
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
    LaunchedEffect(listState, moreHistory.value) {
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
                    scope, showSettings, context, listState, flingBehavior, focusRequester, view, input, rows,
                    units, items, expandedTools, expandedGroups,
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
                        GlyphButton(FOLDER_GLYPH, "Files", { onFiles(FilesTarget(summary)) })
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
                        TranscriptUnitRow(
                            unit, replies, hasSelection, picks, settings, summary, hold, listState, touch,
                            expandedReplies, viewingImage, foldedRows, scope, expandedGroups, expandedTools,
                            actionError,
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
                        act(scope, actionError) { setSessionModel(settings, summary, target) }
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
                                    chooseModel(
                                        model, status, contextTokens, items, settings, summary, scope,
                                        actionError, modelSwitch, it,
                                    )
                                }
                            }
                            PickerButton(permissionMode.value, PERMISSION_MODES) { chosen ->
                                act(scope, actionError) { setPermissionMode(settings, summary, chosen) }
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
