package com.example.aiapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.io.File
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope

// One decimal, in any locale.
private fun Double.f1() = String.format(Locale.ROOT, "%.1f", this)

/** Named counters for the render report; thread-safe. */
object DebugStats {
    private val counts = ConcurrentHashMap<String, Int>()

    fun count(name: String) { counts.merge(name, 1, Int::plus) }

    fun lines(): List<String> = counts.toSortedMap().map { (name, n) -> "  $name: $n" }

    fun reset() = counts.clear()
}

/** The intervals between frames drawn while the session screen shows. */
object FrameStats {
    private const val KEEP = 20_000
    private val intervals = ArrayDeque<Long>()
    private var last = 0L

    /** Notes a frame; a gap over 1 s starts a new run instead of counting as a frame. */
    @Synchronized
    fun record(frameNanos: Long) {
        val gap = frameNanos - last
        if (last != 0L && gap in 1..1_000_000_000L) {
            intervals.addLast(gap)
            if (intervals.size > KEEP) intervals.removeFirst()
        }
        last = frameNanos
    }

    // The frame budget at [hz], in ms.
    private fun budget(hz: Float) = 1000.0 / (if (hz > 0f) hz else 60f)

    /** Frames, mean and worst frame ms, and janky frames (over 1.5 budgets). */
    @Synchronized
    fun lines(hz: Float): List<String> {
        if (intervals.isEmpty()) return listOf("  no frames recorded")
        val ms = intervals.map { it / 1e6 }
        val jank = 1.5 * budget(hz)
        return listOf(
            "  ${ms.size} frames, mean ${ms.average().f1()} ms, worst ${ms.max().f1()} ms",
            "  ${ms.count { it > jank }} janky (over ${jank.f1()} ms)",
        )
    }

    /** The frames recorded and their total nanoseconds. */
    @Synchronized
    fun drawPhase(): Pair<Int, Long> = intervals.size to intervals.sum()

    /** The frame budget at [hz] and the share of frames within it. */
    @Synchronized
    fun phaseLines(hz: Float): List<String> {
        val budget = budget(hz)
        val within = intervals.count { it / 1e6 <= budget }
        val share = if (intervals.isEmpty()) 0.0 else 100.0 * within / intervals.size
        return listOf("  frame budget ${budget.f1()} ms", "  $within of ${intervals.size} within it (${share.f1()}%)")
    }

    @Synchronized
    fun reset() {
        intervals.clear(); last = 0L
    }
}

/** Records every frame into [FrameStats] while composed (none under a test's infinite-animation policy). */
@Composable
fun RecordFrames() {
    LaunchedEffect(Unit) {
        while (true) withInfiniteAnimationFrameNanos { FrameStats.record(it) }
    }
}

/** The display's refresh rate in Hz; 60 when unknown. */
fun refreshHz(context: Context): Float {
    @Suppress("DEPRECATION")
    val display = (if (Build.VERSION.SDK_INT >= 30) runCatching { context.display }.getOrNull() else null)
        ?: (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
    return display?.refreshRate?.takeIf { it > 0f } ?: 60f
}

/** The draw accounting line: frames, total and mean ms. */
fun drawAccounting(frames: Int, nanos: Long): List<String> {
    val ms = nanos / 1e6
    return listOf("  $frames frames drawn, ${ms.f1()} ms in all, ${(ms / frames.coerceAtLeast(1)).f1()} ms each")
}

/** The units on screen as "kind@seq size"; positions below [offset] are the tail. */
fun visibleUnits(units: List<TranscriptUnit>, visible: List<LazyListItemInfo>, offset: Int): String {
    val shown = visible.filter { it.index >= offset }.mapNotNull { info ->
        unitAtPosition(units, info.index)?.let { "${it::class.simpleName}@${it.seq} ${info.size}px" }
    }
    return "  visible: " + shown.ifEmpty { listOf("none") }.joinToString(", ")
}

/** The render report's text; [DebugStats] counters go with the draws. */
fun debugReport(
    env: String, pre: List<String>, live: List<String>, draws: List<String>, crash: String?, extra: List<String>,
    phases: List<String>,
): String = buildString {
    appendLine("ai-app render report")
    appendLine(env)
    fun section(name: String, lines: List<String>) {
        appendLine(name)
        lines.forEach { appendLine(it) }
    }
    section("transcript:", pre)
    section("frames:", live)
    section("draws:", draws + DebugStats.lines())
    section("phases:", phases)
    if (extra.isNotEmpty()) section("scroll check:", extra)
    appendLine("last crash:")
    append(crash?.trimEnd() ?: "  none")
}

/** Puts [text] on the clipboard under [label]. */
fun copyToClipboard(context: Context, label: String, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText(label, text))
}

// Where the last uncaught crash is kept.
private fun crashFile(context: Context) = File(context.filesDir, "last-crash.txt")

// The app whose files the crash goes to; the handler is installed once, for the latest app.
@Volatile
private var crashApp: Context? = null

/** Writes any uncaught crash, with its time, to last-crash.txt, then runs the previous handler. */
fun recordCrashes(context: Context) {
    val installed = crashApp != null
    crashApp = context.applicationContext ?: context
    if (installed) return
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
        runCatching { crashFile(crashApp!!).writeText("${Date()} on ${thread.name}\n${e.stackTraceToString()}") }
        previous?.uncaughtException(thread, e)
    }
}

/** The recorded crash's text, or null. */
fun lastCrash(context: Context): String? = crashFile(context).takeIf { it.exists() }?.readText()

/** Forgets the recorded crash. */
fun clearCrash(context: Context) {
    crashFile(context).delete()
}

/** The scroll check: newest to oldest loaded unit and back (forward is older), then the render report. */
@Suppress("UNUSED_PARAMETER")
suspend fun runBenchmark(
    context: Context, scope: CoroutineScope, listState: LazyListState, flingBehavior: FlingBehavior,
    keyboard: FocusRequester, view: View, openTools: MutableState<Set<String>>, timelineRows: List<TranscriptRow>,
    units: List<TranscriptUnit>, openGroups: MutableState<Set<String>>, items: MutableState<List<TranscriptItem>>,
    input: MutableState<*>,
) {
    FrameStats.reset()
    DebugStats.reset()
    val start = SystemClock.elapsedRealtime()
    val step = { (listState.layoutInfo.viewportSize.height * 0.8f).coerceAtLeast(100f) }
    listState.scrollToItem(0)
    var up = 0
    while (listState.canScrollForward && up < 200) {
        listState.animateScrollBy(step()); up++
    }
    var down = 0
    while (listState.canScrollBackward && down < 200) {
        listState.animateScrollBy(-step()); down++
    }
    val ms = SystemClock.elapsedRealtime() - start
    buildAndCopyReport(
        context, timelineRows, units, listState, items, openTools, openGroups,
        listOf(
            "  scrolled $up steps up and $down down in $ms ms",
            "  ${units.size} units, ended at the newest: ${!listState.canScrollBackward}",
        ),
    )
}
