package com.example.aiapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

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
