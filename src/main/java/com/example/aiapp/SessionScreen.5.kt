package com.example.aiapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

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
