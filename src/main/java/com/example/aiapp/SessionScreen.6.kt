package com.example.aiapp

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.PopupProperties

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
