package com.example.aiapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.example.wgapplink.ServerSettings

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
                if (i > 0 || text.isNotEmpty()) androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                Attachment(settings, sessionId, att, onOpenImage)
            }
            if (refusal != null) {
                // This spacer is drawn even when there is no text or attachment above it.
                androidx.compose.foundation.layout.Spacer(Modifier.height(4.dp))
                REntity(refusal, MaterialTheme.colorScheme.onTertiaryContainer)
                Text("(posted, refused, attempt saved)", style =
                    MaterialTheme.typography.labelSmall)
            }
        }
    }
    }
}
