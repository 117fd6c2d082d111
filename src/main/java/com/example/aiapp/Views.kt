/*
 * Compose building blocks of a session screen: the bottom-anchored transcript list, markdown
 * rendering of replies, tool-run cards, notes, images, attachments, slash-command suggestions and
 * question cards. Reply text is split by ParsedReplies.parts. Each commonmark Node part then goes
 * through MarkdownBlock, which recurses into lists and quotes and flattens inline nodes into one
 * AnnotatedString through inlines. No fold state lives here: callers pass open flags and toggle
 * callbacks keyed by ids or memory text. Images are fetched on IO through loadedImage, which the
 * inline thumbnail and the full-screen viewer share. Small formatters such as tokens and
 * suggestedCommands turn raw values into the labels these views show.
 */
package com.example.aiapp

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.selection.SelectionState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.wgapplink.ServerSettings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.commonmark.node.*
import org.commonmark.node.Text as MdText

/** Space between transcript units. */
val TRANSCRIPT_SPACING = 8.dp

/** Space after a glyph button in the top bar. */
val GLYPH_BUTTON_MARGIN = 8.dp

// Glyphs drawn as plain text on buttons.
const val BACK_GLYPH = "←"
const val USAGE_GLYPH = "◔"
const val FOLDER_GLYPH = "▤"
const val SETTINGS_GLYPH = "⚙"
const val SEND_GLYPH = "➤"
const val QUEUE_GLYPH = "⏎"

// Entries of the attach menu.
const val PHOTO_LABEL = "Photo"
const val FILE_LABEL = "File"

// Action colours, dark enough for white text; commandColor marks commands on the surface.
val pauseColor = Color(0xFFB36B00)
val stopColor = Color(0xFFC62828)
val startColor = Color(0xFF2E7D32)
val sendColor = Color(0xFF1565C0)
val queueColor = Color(0xFF546E7A)
val commandColor = Color(0xFF8E24AA)

/** The permission modes a session can be put in. */
val PERMISSION_MODES = listOf("auto", "default", "acceptEdits", "plan")

/** What the process button does next, with its glyph and spoken label. */
enum class ProcessAction(val glyph: String, val label: String) { Pause("⏸", "Pause"), Stop("■", "Stop"), Start("▶", "Start") }

/** The shape of bubble chips and of the menus they open. */
val bubbleMenuShape: Shape = RoundedCornerShape(16.dp)

/**
 * Formats with one decimal and drops a trailing ".0": 12.0 → "12k" and 12.34 → "12.3k".
 * Locale.ROOT keeps the separator a dot.
 */
private fun short(v: Double, unit: String) = String.format(Locale.ROOT, "%.1f", v).removeSuffix(".0") + unit

/** A token count in short form: "950", "12.3k", "1.2M". */
fun tokens(n: Long): String = when {
    n < 1_000 -> "$n"
    // The bound is 999 950, not 1 000 000, because 999 950 / 1e3 would round to "1000.0" and read
    // "1000k". From there the count reads "1M". Counts below 1 000, negatives included, print
    // whole.
    n < 999_950 -> short(n / 1e3, "k")
    else -> short(n / 1e6, "M")
}

/** The status label while compacting, with the seconds it has taken when known. */
fun compactingLabel(seconds: Long?): String = if (seconds == null) "compacting" else "compacting ${seconds}s"

/** The model family shown to the user, or the id itself when it names none. */
fun modelLabel(model: String): String =
    listOf("opus", "sonnet", "haiku").firstOrNull { model.contains(it, ignoreCase = true) } ?: model

/** Whether a model switch costs enough to ask first: a live session holding a real conversation. */
fun worthWarningAbout(status: String, contextTokens: Long?, items: List<TranscriptItem>): Boolean =
    status != "exited" &&
        (if (contextTokens != null) contextTokens >= 10_000 else items.any { it is TranscriptItem.AssistantMsg })

/** A slash command offered while typing one. */
data class SlashCommand(val name: String, val description: String, val takesArgument: Boolean) {
    // Yields "/rename " with a trailing space for a command that takes an argument, and "/clear"
    // for one that does not.
    fun typed(): String = "/" + name + if (takesArgument) " " else ""
}

/**
 * The order here is the order in which suggestions are offered.
 */
private val COMMANDS = listOf(
    SlashCommand("clear", "Start over with an empty context", false),
    SlashCommand("compact", "Summarise the context to free room", false),
    SlashCommand("rename", "Give the session a new title", true),
)

/** The commands that complete [text] while it is a lone "/word"; otherwise none. */
fun suggestedCommands(text: String): List<SlashCommand> =
    if (!text.startsWith("/") || text.any { it == ' ' || it == '\n' }) emptyList()
    else COMMANDS.filter { "/${it.name}".startsWith(text) }

/** Button colours for an action: [color] with white content. */
@Composable
fun actionButtonColors(color: Color): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)

/** One piece of a card cut into list units: rounded at the top when [first], at the bottom when [last]. */
fun Modifier.cardPiece(first: Boolean, last: Boolean, color: Color): Modifier {
    // Corners of 12 dp only at the outer ends. A lone piece passes both flags and is rounded all
    // round; a middle piece is square. Padding comes after background, so the colour extends under
    // it.
    val top = if (first) 12.dp else 0.dp
    val bottom = if (last) 12.dp else 0.dp
    return background(color, RoundedCornerShape(top, top, bottom, bottom)).padding(horizontal = 12.dp, vertical = 4.dp)
}

/** A text glyph as a 40 dp button spoken as [description]. */
@Composable
fun GlyphButton(glyph: String, description: String, onClick: () -> Unit, colour: Color = Color.Unspecified) {
    // A fixed 40 dp touch target whose spoken label is the description instead of the glyph
    // character.
    Box(
        Modifier.size(40.dp).clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // An unspecified colour falls back to LocalContentColor, e.g. the colour usageGlyphColour
        // gives an unmetered session.
        Text(glyph, color = colour.takeOrElse { LocalContentColor.current }, style = MaterialTheme.typography.titleLarge)
    }
}

/** A glyph as text. */
@Composable
fun Glyph(glyph: String, modifier: Modifier, color: Color) {
    Text(glyph, modifier, color = color)
}

/** A pill chip holding [content]. */
@Composable
fun BubbleButton(onClick: () -> Unit, content: @Composable () -> Unit) {
    // Surface with onClick handles the click and clips its ripple to the pill shape.
    Surface(onClick = onClick, shape = bubbleMenuShape, color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) { content() }
    }
}

/** The transcript, newest at the bottom: position 0 is [tail], position 1 the newest unit. */
@Composable
fun TranscriptList(
    units: List<TranscriptUnit>,
    listState: LazyListState,
    moreHistory: Boolean,
    selection: SelectionState,
    modifier: Modifier,
    tail: @Composable () -> Unit,
    row: @Composable (TranscriptUnit) -> Unit,
) {
    // One SelectionContainer wraps the whole list, so a selection can span several units; the
    // caller owns its state.
    SelectionContainer(state = selection, modifier = modifier) {
        // With reverseLayout, item 0 sits at the bottom and the list opens scrolled there; later
        // items stack upward.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            reverseLayout = true,
        ) {
            // The tail is always item 0, so it stays at the very bottom, below the newest unit.
            item(key = "tail") { tail() }
            // Reversed so the newest unit, the last in units, is position 1. Keys must be unique
            // and must not equal "tail" or "history", as LazyColumn rejects duplicates. The top
            // padding spaces each unit from the older one drawn above it.
            items(units.asReversed(), key = { it.key }) { Box(Modifier.padding(top = TRANSCRIPT_SPACING)) { row(it) } }
            // Added last, so while more history exists the spinner is drawn at the top, above the
            // oldest unit.
            if (moreHistory) item(key = "history") {
                Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

/**
 * Walks the sibling chain from firstChild; a node without children gives an empty list.
 */
private fun Node.kids(): List<Node> = generateSequence(firstChild) { it.next }.toList()

// Appends the inline children of [parent], [code] styling code spans.
private fun AnnotatedString.Builder.inlines(parent: Node, code: SpanStyle) {
    // Recursion nests styles, so bold inside emphasis is bold italic, and code spans take the
    // given style at any depth. Links are only underlined, with no click handling. Soft breaks
    // become spaces, hard breaks newlines, and inline HTML stays raw text. Any other inline node
    // contributes its children's text.
    for (n in parent.kids()) when (n) {
        is MdText -> append(n.literal)
        is Code -> withStyle(code) { append(n.literal) }
        is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { inlines(n, code) }
        is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { inlines(n, code) }
        is Link -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { inlines(n, code) }
        is SoftLineBreak -> append(' ')
        is HardLineBreak -> append('\n')
        is HtmlInline -> append(n.literal)
        else -> inlines(n, code)
    }
}

// One markdown block; [nested] indents lists inside lists.
@Composable
private fun MarkdownBlock(node: Node, nested: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    // Monospace on a surfaceVariant background marks inline code wherever inlines meets a Code
    // node.
    val code = SpanStyle(fontFamily = FontFamily.Monospace, background = colors.surfaceVariant)
    // Appends the node's own inline children after prefix. In the else branch below, a block with
    // block children is flattened into one text this way.
    fun text(prefix: String = "") = buildAnnotatedString { append(prefix); inlines(node, code) }
    // Headings are bold, with levels 1 and 2 in titleMedium and deeper levels in titleSmall.
    when (node) {
        is Heading -> Text(
            text(), fontWeight = FontWeight.Bold,
            style = if (node.level <= 2) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleSmall,
        )
        is Paragraph -> Text(text())
        is ListBlock -> Column(
            Modifier.padding(start = if (nested) 16.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // An ordered list counts from its source marker, so a list starting "3." numbers its
            // items 3, 4, 5; bullet lists never read number.
            var number = (node as? OrderedList)?.markerStartNumber ?: 1
            for (item in node.kids()) {
                // number++ gives the current value to this item, then counts on for the next.
                val marker = if (node is OrderedList) "${number++}. " else "• "
                // A leading paragraph shares the marker's line. Any other first child gets the
                // marker alone on a line. Every child not drawn inline renders as a nested block,
                // so a sub-list is indented 16 dp.
                item.kids().forEachIndexed { i, child ->
                    if (i == 0 && child is Paragraph) Text(buildAnnotatedString { append(marker); inlines(child, code) })
                    else {
                        if (i == 0) Text(marker)
                        MarkdownBlock(child, true)
                    }
                }
            }
        }
        is FencedCodeBlock, is IndentedCodeBlock -> Text(
            ((node as? FencedCodeBlock)?.literal ?: (node as IndentedCodeBlock).literal).trimEnd('\n'),
            Modifier.fillMaxWidth().background(colors.surfaceVariant, RoundedCornerShape(4.dp)).padding(8.dp),
            fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
        )
        is BlockQuote -> ProvideTextStyle(LocalTextStyle.current.copy(fontStyle = FontStyle.Italic, color = colors.onSurfaceVariant)) {
            // Quote children inherit the italic, muted style from ProvideTextStyle. nested is
            // passed through unchanged, so a list directly inside a top-level quote is not
            // indented.
            Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                node.kids().forEach { MarkdownBlock(it, nested) }
            }
        }
        is ThematicBreak -> HorizontalDivider(Modifier.padding(vertical = 4.dp))
        is HtmlBlock -> Text(node.literal)
        else -> Text(text())
    }
}

/** The [piece]th part of a reply when it is a markdown block. */
@Composable
fun MarkdownPiece(text: String, piece: Int, replies: ParsedReplies) {
    (replies.parts(text).getOrNull(piece) as? Node)?.let { MarkdownBlock(it) }
}

/**
 * "▾" when open, "▸" when folded; every fold head in this file uses it.
 */
private fun arrow(open: Boolean) = if (open) "▾" else "▸"

/** A memory part: a folded "memory" line that opens onto the note's markdown. */
@Composable
fun MemoryNote(note: MemoryPart, replies: ParsedReplies, open: Boolean, onToggle: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "${arrow(open)} memory",
            Modifier.fillMaxWidth().clickable(onClick = onToggle).semantics { contentDescription = "Memory note" },
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium,
        )
        // When open, only Node parts are rendered; any other part kind inside the note is skipped.
        if (open) replies.parts(note.text).forEach { if (it is Node) MarkdownBlock(it) }
    }
}

/** A whole assistant reply: its markdown blocks and memory notes, open ones in [openMemories]. */
@Composable
fun AssistantMessage(
    text: String,
    replies: ParsedReplies,
    openMemories: Set<String>,
    onToggleMemory: (String) -> Unit,
    selectable: Boolean,
) {
    // Held as a lambda so the same content can be wrapped by DisableSelection or used as is.
    val body: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(TRANSCRIPT_SPACING)) {
            // part.text is the key into openMemories, so notes with identical text open and close
            // together.
            replies.parts(text).forEach { part ->
                when (part) {
                    is Node -> MarkdownBlock(part)
                    is MemoryPart -> MemoryNote(part, replies, part.text in openMemories) { onToggleMemory(part.text) }
                }
            }
        }
    }
    // With selection off, the reply is excluded from the surrounding SelectionContainer.
    if (selectable) body() else DisableSelection(body)
}

/** The folded head of a peer's reply. */
@Composable
fun PeerHeadRow(item: TranscriptItem.PeerNote, open: Boolean, onToggle: () -> Unit) {
    // The tertiary colour and the sender's name set a peer reply's head apart from the session's
    // own messages.
    Text(
        "${arrow(open)} reply from ${item.from}",
        Modifier.fillMaxWidth().clickable(onClick = onToggle).semantics { contentDescription = "Peer reply from ${item.from}" },
        color = MaterialTheme.colorScheme.tertiary, style = MaterialTheme.typography.labelMedium,
    )
}

/** One markdown block of an open peer reply, marked by a bar at its start. */
@Composable
fun PeerBlockRow(block: TranscriptUnit.PeerBlock, replies: ParsedReplies, onToggle: () -> Unit) {
    // Read here because MaterialTheme is composable and cannot be read inside the drawBehind
    // lambda.
    val bar = MaterialTheme.colorScheme.tertiary
    // The bar is drawn at the box's edge, before the 12 dp start padding, so it runs the block's
    // full height beside the text. Tapping any block folds the reply.
    Box(
        Modifier.fillMaxWidth().clickable(onClick = onToggle)
            .drawBehind { drawRect(bar, size = Size(2.dp.toPx(), size.height)) }.padding(start = 12.dp),
    ) {
        MarkdownPiece(block.text, block.piece, replies)
    }
}

/** What the actions of a tool group report to. */
class ToolGroupActions(settings: ServerSettings, summary: SessionSummary, scope: CoroutineScope, error: MutableState<String?>)

/** What the actions of a tool run report to. */
class ToolRunActions(settings: ServerSettings, summary: SessionSummary, scope: CoroutineScope, error: MutableState<String?>)

// A tool run's clickable head: name and status mark.
@Composable
private fun ToolHead(run: TranscriptItem.ToolRun, open: Boolean, modifier: Modifier, onClick: () -> Unit) {
    /**
     * The whole row is clickable; the name takes the remaining width, so the status mark stays at
     * the end.
     */
    Row(modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Text("${arrow(open)} ${run.name}", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        // A null output means still running and is checked first, giving "…". Otherwise the mark
        // is "✗" for an error and "✓" for success.
        Text(
            when { run.output == null -> "…"; run.isError -> "✗"; else -> "✓" },
            color = if (run.isError) MaterialTheme.colorScheme.error else Color.Unspecified,
        )
    }
}

/** Consecutive tool runs as one card; each call opens on its own. */
@Composable
fun ToolGroup(
    group: TranscriptRow.Tools,
    expanded: Boolean,
    onToggleGroup: () -> Unit,
    isRowOpen: (String) -> Boolean,
    onToggleRow: (String) -> Unit,
    groupActions: ToolGroupActions,
    renderRow: @Composable (TranscriptItem.ToolRun) -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Count and names share one line, ellipsised when long, e.g. "▸ 3 tool calls: grep,
            // read, edit".
            Text(
                "${arrow(expanded)} ${group.calls.size} tool calls: " + group.calls.joinToString(", ") { it.name },
                Modifier.fillMaxWidth().clickable(onClick = onToggleGroup).semantics { contentDescription = "Tool group" },
                style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Each call's open state is looked up by its id, so calls within the group open
            // independently.
            if (expanded) group.calls.forEach { call ->
                val open = isRowOpen(call.id)
                ToolHead(call, open, Modifier) { onToggleRow(call.id) }
                if (open) renderRow(call)
            }
        }
    }
}

/** A lone tool run as a card that opens onto its input and output. */
@Composable
fun ToolCard(
    run: TranscriptItem.ToolRun,
    expanded: Boolean,
    onToggle: () -> Unit,
    runActions: ToolRunActions,
    renderRow: @Composable (TranscriptItem.ToolRun) -> Unit,
) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // The spoken label names the tool here; the heads inside a group carry none.
            ToolHead(run, expanded, Modifier.semantics { contentDescription = "Tool ${run.name}" }, onToggle)
            if (expanded) renderRow(run)
        }
    }
}

/** A tool run's input, then its output or "running…". */
@Composable
fun toolRunContent(
    item: TranscriptItem.ToolRun,
    settings: ServerSettings,
    summary: SessionSummary,
    viewingImage: MutableState<String?>,
) {
    val mono = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Empty input is omitted. The output falls back to "running…" while null and takes the
        // error colour when isError.
        if (item.input.isNotEmpty()) Text(item.input, style = mono)
        Text(
            item.output ?: "running…", style = mono,
            color = if (item.isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A slash command, right-aligned; [pending] while it waits to be sent. */
@Composable
fun CommandBubble(text: String, pending: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
        // The 48 dp start padding keeps a long command off the left edge. A pending command uses
        // muted colours; a sent one uses commandColor.
        Text(
            text,
            Modifier.padding(start = 48.dp)
                .background(if (pending) colors.surfaceVariant else colors.surfaceContainerHigh, RoundedCornerShape(12.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = if (pending) colors.onSurfaceVariant else commandColor,
            fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
        )
    }
}

// A small centred note across the transcript.
@Composable
private fun CentredNote(text: String) {
    Text(
        text, Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
    )
}

/** Where the context was cleared. */
@Composable
fun ClearedRow() {
    // The two weighted dividers share the width left beside the note equally.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f))
        CentredNote("context cleared")
        HorizontalDivider(Modifier.weight(1f))
    }
}

/** Where the context was compacted, with its size before and after when known. */
@Composable
fun CompactedRow(item: TranscriptItem.CompactedNote) {
    val before = item.tokensBefore
    val after = item.tokensAfter
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Sizes appear only when both are known, e.g. 152 300 and 12 000 give "context compacted:
        // 152.3k → 12k".
        CentredNote(
            if (before != null && after != null) "context compacted: ${tokens(before)} → ${tokens(after)}"
            else "context compacted"
        )
    }
}

/** A usage limit reached, with when it resets. */
@Composable
fun LimitRow(item: TranscriptItem.LimitNote) {
    Column {
        Text(item.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        item.resetsAt?.let {
            // resetsAt is in seconds, scaled to milliseconds and shown as hours:minutes in the
            // device's time zone.
            Text(
                "resets at " + SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it * 1000)),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// The image at [ref] once fetched and decoded; null while loading or when it isn't one.
@Composable
private fun loadedImage(settings: ServerSettings, sessionId: String, ref: String): ImageBitmap? =
    produceState<ImageBitmap?>(null, settings, sessionId, ref) {
        // produceState restarts this whenever settings, sessionId or ref changes, starting again
        // from null.
        value = withContext(Dispatchers.IO) {
            try {
                val bytes = fetchFile(settings, sessionId, ref)
                // decodeByteArray returns null for bytes it cannot decode as an image, so such
                // files keep the placeholder.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            } catch (e: ApiException) {
                // A refused fetch is treated like a non-image and also yields null.
                null
            }
        }
    }.value

/** An image of the session, tapped to view it whole. */
@Composable
fun SessionImage(settings: ServerSettings, sessionId: String, pathRef: String, onOpenImage: (String) -> Unit) {
    val image = loadedImage(settings, sessionId, pathRef)
    // The image and the placeholder get the same click and label, so a file can be opened whether
    // or not it decoded.
    val open = Modifier.clickable { onOpenImage(pathRef) }.semantics { contentDescription = "Image $pathRef" }
    // Height is capped at 240 dp with Fit, so a tall image scales down and keeps its aspect ratio.
    if (image != null) Image(image, "Image $pathRef", Modifier.heightIn(max = 240.dp).then(open), contentScale = ContentScale.Fit)
    else Box(
        Modifier.size(120.dp, 80.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .then(open).padding(4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Until an image loads, the placeholder shows the ref itself in up to three lines.
        Text(pathRef, style = MaterialTheme.typography.labelSmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

/** An attachment of a message as a chip that opens it. */
@Composable
fun Attachment(settings: ServerSettings, sessionId: String, name: String, onOpenImage: (String) -> Unit) {
    // Opening goes through onOpenImage with the attachment's name as the ref.
    Surface(
        onClick = { onOpenImage(name) },
        modifier = Modifier.semantics { contentDescription = "Attachment $name" },
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Text(
            "📎 $name", Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The text of a refusal. */
@Composable
fun RefusalText(text: String, color: Color) {
    Text(text, color = color, style = MaterialTheme.typography.bodySmall)
}

/** The slash commands that complete what is typed, each picked by a tap. */
@Composable
fun CommandSuggestions(suggestions: List<SlashCommand>, onPick: (SlashCommand) -> Unit) {
    // Nothing is composed for an empty list, so no empty band takes space.
    if (suggestions.isEmpty()) return
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerHigh)) {
        suggestions.forEach { command ->
            Row(
                Modifier.fillMaxWidth().clickable { onPick(command) }.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("/" + command.name, color = commandColor, fontFamily = FontFamily.Monospace)
                Text(
                    command.description, Modifier.padding(start = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** The attachments staged for the next message, each with a remove button. */
@Composable
fun PendingAttachments(settings: ServerSettings, sessionId: String, attachments: List<String>, onRemove: (String) -> Unit) {
    // Nothing is composed when no attachment is staged.
    if (attachments.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        attachments.forEach { name ->
            Row(
                Modifier.background(MaterialTheme.colorScheme.surfaceContainerHigh, bubbleMenuShape).padding(start = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    name, Modifier.widthIn(max = 160.dp),
                    style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The name is both the chip's label and the value passed to onRemove.
                Text(
                    "×",
                    Modifier.clickable { onRemove(name) }.semantics { contentDescription = "Remove $name" }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** Asks before switching a session that holds a real conversation to another model. */
@Composable
fun ModelSwitchWarning(from: String, to: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    Card(Modifier.fillMaxWidth().padding(8.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(
                "Switch from $from to $to? The new model reads the whole conversation again, which costs more and takes longer.",
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(Modifier.align(Alignment.End)) {
                // Both buttons only call back; the caller acts on the choice and hides the card.
                TextButton(onDismiss) { Text("Cancel") }
                TextButton(onConfirm) { Text("Switch") }
            }
        }
    }
}

/** Agent questions with their options, answered together with one button. */
@Composable
fun AskUserQuestionBody(
    cards: List<TranscriptItem.QuestionCard>,
    onAnswer: (List<QuestionAnswer>, () -> Unit) -> Unit,
) {
    // Keyed on cards, so a new list of questions clears both the picks and the sending flag.
    var picks by remember(cards) { mutableStateOf(mapOf<String, Set<String>>()) }
    var sending by remember(cards) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        cards.forEach { card ->
            val open = card.answers == null
            // An answered card shows its recorded answers with its controls disabled; an open card
            // shows the local picks.
            val chosen = card.answers?.toSet() ?: picks[card.id].orEmpty()
            Text(card.question, style = MaterialTheme.typography.bodyLarge)
            card.options.forEach { option ->
                val on = option in chosen
                Row(
                    Modifier.fillMaxWidth().clickable(enabled = open) {
                        // Single choice replaces the set with the tapped option; multiple choice
                        // toggles the option in or out.
                        picks = picks + (card.id to if (!card.multiple) setOf(option) else if (on) chosen - option else chosen + option)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (card.multiple) Checkbox(on, null, enabled = open) else RadioButton(on, null, enabled = open)
                    Text(option, Modifier.padding(start = 8.dp))
                }
            }
            if (!open) Text("answered", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        // Only open cards are answered and required; cards that already have answers are left out
        // of the reply.
        val unanswered = cards.filter { it.answers == null }
        Button(
            onClick = {
                sending = true
                onAnswer(unanswered.map { c -> QuestionAnswer(c.id, c.options.filter { it in picks[c.id].orEmpty() }) }) {
                    // The button stays disabled until onAnswer calls this back.
                    sending = false
                }
            },
            enabled = !sending && unanswered.isNotEmpty() && unanswered.all { picks[it.id].orEmpty().isNotEmpty() },
        ) { Text("Answer") }
    }
}

/** An image of the session on the whole screen. */
@Composable
fun SessionImageViewer(settings: ServerSettings, sessionId: String, ref: String, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the whole screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val image = loadedImage(settings, sessionId, ref)
            if (image != null) Image(image, "Image $ref", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else Text(ref.substringAfterLast('/'), Modifier.align(Alignment.Center), color = Color.White)
            // Declared last in the Box, so the button is drawn above the image.
            TextButton(onDismiss, Modifier.align(Alignment.TopEnd).padding(8.dp)) { Text("Close", color = Color.White) }
        }
    }
}
