/*
 * Tests the transcript screen end to end on sessions that the agent server fills with events. Each
 * test opens the app with openSession and waits on text or content descriptions with the rule's
 * helpers. The tests cover showing every kind of item, reopening from the on-disk cache, holding
 * live events while scrolled away, toggling groups and notes, paging back to older events and
 * restoring the position after a restart. A final test shows a subagent's transcript read-only.
 */
package com.example.aiapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Opening, following, toggling and paging a transcript, and a subagent's. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TranscriptJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Notes numbered from 1, so notes(n) ends with note n.
     */
    private fun notes(n: Int) = Array(n) { """{"type": "note", "text": "note ${it + 1}"}""" }

    @Test
    @Config(qualifiers = "w400dp-h1400dp")
    fun opensEveryKindOfItemAndReopensFromTheCache() {
        val id = StandIn.session(
            """"title": "Kinds", "setupName": "Laptop", "provider": "anthropic", "contextTokens": 18000""",
            """{"type": "user_message", "id": "m1", "text": "Hello there", "attachments": []}""",
            """{"type": "assistant", "text": "# Plan\n\nUse **bold** steps"}""",
            """{"type": "tool_use", "id": "t1", "name": "Read", "input": "a.txt"}""",
            """{"type": "tool_result", "id": "t1", "output": "text of a", "isError": false}""",
            """{"type": "tool_use", "id": "t2", "name": "Bash", "input": "ls"}""",
            """{"type": "question", "id": "q1", "question": "Which colour?", "options": ["red", "green"]}""",
            """{"type": "error", "message": "It broke"}""",
            """{"type": "image", "ref": "seed-dot.png"}""",
            """{"type": "note", "text": "A plain note"}""",
            """{"type": "command_sent", "id": "c1", "text": "/compact"}""",
            """{"type": "compacted", "tokensBefore": 90000, "tokensAfter": 18000}""",
            """{"type": "limit", "message": "Limit reached", "resetsAt": null}""",
            """{"type": "peer_note", "from": "reviewer", "text": "Looks fine"}""",
            """{"type": "cleared"}""",
        )
        // The two tool_use events are consecutive, so they show as one 2 tool calls group. The
        // compacted token counts show as 90k and 18k.
        val shown = listOf(
            "Kinds", "Laptop · anthropic", "idle", "context 0", "Hello there", "Plan", "Use bold steps", "2 tool calls",
            "Which colour?", "It broke", "A plain note", "/compact", "context compacted: 90k → 18k", "Limit reached",
            "reply from reviewer", "context cleared",
        )
        val first = openSession(id)
        rule.waitForText("context cleared")
        shown.forEach { rule.waitForText(it) }
        rule.onNodeWithContentDescription("Image seed-dot.png").assertIsDisplayed()
        first.close()
        // After the first scenario closes, the cache directory must hold a non-empty file named
        // after the session, at any depth.
        val cache = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "transcripts")
        assertTrue(cache.walk().any { it.name == "$id.jsonl" && it.length() > 0 })
        // This event is posted while the app is closed, so the reopened screen must show it as
        // well as everything in the cache.
        StandIn.event(id, """{"type": "note", "text": "While away"}""")
        openSession(id)
        rule.waitForText("While away")
        shown.forEach { rule.waitForText(it) }
    }

    @Test
    fun followsLiveAndHoldsEventsWhileScrolledAway() {
        val id = StandIn.session("", *notes(40))
        openSession(id)
        rule.waitForText("note 40")
        StandIn.event(id, """{"type": "assistant", "text": "Live one"}""")
        rule.waitForText("Live one")
        // Scrolling to row 30 leaves the newest rows, and the Jump to latest button appears.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(30)
        rule.waitForDescription("Jump to latest")
        StandIn.event(id, """{"type": "assistant", "text": "Held one"}""")
        // The running status still updates the header while the assistant reply stays held;
        // jumping to the latest row brings that reply in.
        StandIn.event(id, """{"type": "status", "state": "running"}""")
        rule.waitForText("working")
        assertTrue(rule.onAllNodesWithText("Held one").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithContentDescription("Jump to latest").performClick()
        rule.waitForText("Held one")
    }

    @Test
    fun togglesToolGroupsRunsMemoryAndPeerReplies() {
        val id = StandIn.session(
            "", *notes(20),
            """{"type": "tool_use", "id": "t1", "name": "Read", "input": "a.txt"}""",
            """{"type": "tool_result", "id": "t1", "output": "text of a", "isError": false}""",
            """{"type": "tool_use", "id": "t2", "name": "Bash", "input": "ls"}""",
            """{"type": "assistant", "text": "Done <memory>likes tea</memory>"}""",
            """{"type": "tool_use", "id": "t3", "name": "Grep", "input": "x"}""",
            """{"type": "tool_result", "id": "t3", "output": "found x", "isError": true}""",
            """{"type": "peer_note", "from": "critic", "text": "Peer says hi"}""",
        )
        openSession(id)
        rule.waitForText("2 tool calls")
        // Touched high, the group keeps its top edge where it was as it opens.
        val group = rule.onNodeWithContentDescription("Tool group")
        val top = group.getBoundsInRoot().top
        group.performTouchInput { click(Offset(centerX, 2f)) }
        rule.waitForText("▸ Read")
        assertEquals(top, group.getBoundsInRoot().top)
        // Opening a run inside the group shows the output of its tool_result.
        rule.onNodeWithText("▸ Read", substring = true).performClick()
        rule.waitForText("text of a")
        // Jumps back to the newest rows, where the peer reply, the memory note and the Grep run
        // sit.
        rule.onNodeWithContentDescription("Jump to latest").performClick()
        rule.onNodeWithContentDescription("Peer reply from critic").performClick()
        rule.waitForText("Peer says hi")
        rule.mainClock.advanceTimeBy(1000) // so that the second tap is not a double tap, which selects text
        rule.onNodeWithContentDescription("Peer reply from critic").performClick()
        rule.waitGone("Peer says hi")
        rule.onNodeWithContentDescription("Memory note").performClick()
        rule.waitForText("likes tea")
        rule.onNodeWithContentDescription("Tool Grep").performClick()
        rule.waitForText("found x")
    }

    @Test
    fun loadsOlderPagesRestoresThePositionAndReloads() {
        val id = StandIn.session("", *notes(200))
        val first = openSession(id)
        rule.waitForText("note 200")
        assertTrue(rule.onAllNodesWithText("note 1").fetchSemanticsNodes().isEmpty())
        // Each step to the top of what is loaded brings the next older page.
        repeat(10) {
            val list = rule.onNode(hasScrollToIndexAction())
            // The list's highest index is the top of what is loaded, so scrolling there asks for
            // the next older page.
            list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
            rule.waitForIdle()
        }
        // An exact match is needed, since a substring search for note 1 also finds note 10 and the
        // like.
        rule.waitForText("note 1", substring = false)
        // Index 120 is counted from the newest row. After the restart the screen must come back to
        // the same place, with note 81 on screen.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(120)
        rule.waitForIdle()
        first.close()
        openSession(id)
        rule.waitForText("note 81", substring = false)
        rule.onNodeWithText("note 81").assertIsDisplayed()
        rule.onNodeWithContentDescription("Session settings").performClick()
        // The dialog reports the cached transcript, and Reload transcript drops that line while
        // keeping the position at note 81.
        rule.waitForText("Cached transcript: ")
        rule.onNodeWithText("Reload transcript").performClick()
        rule.waitGone("Cached transcript: ")
        rule.waitForText("note 81", substring = false)
    }

    @Test
    fun restoresAPositionInsideTheFirstRow() {
        // The doubled backslash puts a JSON escape in the event, so the server stores real
        // paragraph breaks. The message then becomes one row of several chunks.
        val long = List(6) { "paragraph $it " + "words ".repeat(60) }.joinToString("\\n\\n")
        val id = StandIn.session("", """{"type": "user_message", "id": "m1", "text": "$long", "attachments": []}""", *notes(3))
        val first = openSession(id)
        rule.waitForText("note 3")
        val list = rule.onNode(hasScrollToIndexAction())
        // The oldest row is this long message, and the test scrolls to it so the saved position
        // lies inside that first row.
        list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
        rule.waitForIdle()
        first.close()
        openSession(id)
        // The reopened screen must land on the message's first paragraph, not on the row's end.
        rule.waitForText("paragraph 0")
        rule.onNodeWithText("paragraph 0", substring = true).assertIsDisplayed()
    }

    @Test
    fun completesAToolRunAndAQuestionWhoseEndsCameOnTheNewerPage() {
        val id = StandIn.session(
            "", """{"type": "tool_use", "id": "t1", "name": "Read", "input": "a.txt"}""",
            """{"type": "question", "id": "q1", "question": "Which colour?", "options": ["red", "green"]}""",
            """{"type": "tool_result", "id": "t1", "output": "text of a", "isError": false}""",
            """{"type": "answer", "id": "q1", "answers": ["green"]}""", *notes(98),
        )
        openSession(id)
        rule.waitForText("note 98")
        // Two scrolls to the top load the older pages that hold the tool_use and the question.
        repeat(2) {
            val list = rule.onNode(hasScrollToIndexAction())
            list.performScrollToIndex(list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount - 1)
            rule.waitForIdle()
        }
        // The card shows the answer and the run shows its output, so the items from the older page
        // are completed by their result and answer.
        rule.waitForText("answered")
        rule.onNodeWithContentDescription("Tool Read").performClick()
        rule.waitForText("text of a")
    }

    @Test
    fun showsASubagentReadOnly() {
        val id = StandIn.session(""""title": "Parent"""")
        // The subagent gets its own title and the status exited.
        val sub = StandIn.call("POST", "/sessions/$id/subagents", """{"title": "Look it up", "status": "exited"}""")
            .getString("id")
        StandIn.call("POST", "/sessions/$id/subagents/$sub/events", """{"type": "assistant", "text": "Sub reply"}""")
        openSession(id, sub)
        rule.waitForText("Sub reply")
        listOf("Look it up", "Parent", "finished", "context unknown").forEach { rule.waitForText(it) }
        // A read-only subagent has no Message field to write in.
        assertTrue(rule.onAllNodesWithText("Message").fetchSemanticsNodes().isEmpty())
    }
}
