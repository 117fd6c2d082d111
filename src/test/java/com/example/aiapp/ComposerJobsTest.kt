/*
 * Drives MainActivity under Robolectric through the composer and the session's buttons, and checks
 * each step both on screen and on the server side. Most tests start with open, which makes a
 * session through StandIn, opens the screen on it and waits for "idle". They then act through the
 * Compose rule and confirm the effect by polling StandIn.summary or StandIn.events. StandIn.event
 * pushes changes that would come from the server, such as a running status or a queued message.
 * One test starts its own python server process and kills it partway through, to see what the
 * composer keeps when a send fails.
 */
package com.example.aiapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.wgapplink.ServerSettings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** What a user does with the composer and the session's buttons. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComposerJobsTest {
    /**
     * An empty rule launches no activity itself: each test opens its screen through openSession,
     * and the rule finds the nodes of whatever activity is showing.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, so each use fetches the application context of the running test anew.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    // Robolectric's clock starts near 0, where PickerButton would take the first tap for the one that closed it.
    @Before
    fun startTheClock() = ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

    /**
     * Targets the one node that takes text input, the composer; onNode fails if more than one such
     * node is on screen.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    /**
     * Writes the same short text into a cache file of that name, replacing any earlier content,
     * and returns a file Uri for sharing or picking.
     */
    private fun file(name: String) = Uri.fromFile(File(context.cacheDir, name).apply { writeText("some notes") })

    /**
     * Polls the session's summary for up to ten seconds until the field reads as the given string,
     * and fails by timeout otherwise.
     */
    private fun waitForServer(sessionId: String, field: String, value: String) =
        rule.waitUntil(10_000) { StandIn.summary(sessionId).optString(field) == value }

    /**
     * fields is a raw JSON fragment for the summary, such as "permissionMode": "default". The
     * scenario is returned too, so tests can close or recreate the activity.
     */
    private fun open(fields: String = "", vararg events: String): Pair<String, ActivityScenario<MainActivity>> {
        val id = StandIn.session(fields, *events)
        val scenario = openSession(id)
        rule.waitForText("idle")
        return id to scenario
    }

    @Test
    fun sendsQueuesAndTakesBackMessages() {
        val (id) = open()
        // An empty session has no history to wait for.
        rule.waitUntil(10_000) { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Send starts disabled on an empty draft; after "hello" is typed it can be tapped.
        rule.onNodeWithContentDescription("Send").assertIsNotEnabled()
        type("hello")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("Received: hello")
        // The running status is pushed only after the server has recorded idle, so running is the
        // latest status.
        waitForServer(id, "status", "idle")
        StandIn.event(id, """{"type": "status", "state": "running"}""")
        // While the session shows "working", the composer offers Queue instead of Send.
        rule.waitForText("working")
        type("later")
        rule.onNodeWithContentDescription("Queue").performClick()
        // The description a queued message carries; tapping it asks the server to drop the
        // message.
        val waiting = "Waiting to be read; tap to take it back"
        rule.waitForDescription(waiting)
        rule.onNodeWithContentDescription(waiting).performClick()
        // The drop is confirmed on the server first, by a message_dropped event, and only then on
        // screen.
        rule.waitUntil(10_000) { "message_dropped" in StandIn.events(id) }
        rule.waitGone("later")
        // A queued message that the server no longer holds can't be taken back: the refusal shows on it.
        StandIn.event(id, """{"type": "message_queued", "id": "gone", "text": "ghost", "attachments": []}""")
        rule.waitForDescription(waiting)
        rule.onNodeWithContentDescription(waiting).performClick()
        rule.waitForText("unknown message")
        rule.waitForText("(posted, refused, attempt saved)")
    }

    @Test
    fun keepsAMessageThatTheServerDidNotTake() {
        // A stand-in of its own, which then goes away.
        val server = ProcessBuilder("python3", "stubs/agent_server.py", "--port", "0").redirectErrorStream(true).start()
        // The process's first output line, minus its prefix, is the server's address. With --port
        // 0 the port is known only from this line.
        val address = server.inputStream.bufferedReader().readLine().removePrefix("listening on ")
        // The session is made straight through ServerSettings.call on this process's server, whose
        // answer carries the new id.
        val id = ServerSettings(address).call("POST", "/sessions", JSONObject()).getString("id")
        // The extras point the screen at this server and share kept.txt in, so the draft starts
        // with an attachment.
        openSession(id) {
            putExtra(MainActivity.EXTRA_SERVER, address)
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, file("kept.txt"))
        }
        rule.waitForDescription("kept.txt", substring = true)
        // waitFor ensures the process has ended before Send is tapped, so the send finds no
        // server.
        server.destroy()
        server.waitFor()
        type("important words")
        rule.onNodeWithContentDescription("Send").performClick()
        // After the failed send, both the typed words and the attachment are still in the
        // composer.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("important words")).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForDescription("kept.txt", substring = true)
    }

    @Test
    fun runsSlashCommands() {
        val (id) = open()
        // "/re" brings up the rename suggestion; picking it fills "/rename " with a trailing
        // space, ready for the new title.
        type("/re")
        rule.waitForText("Give the session a new title")
        rule.onNodeWithText("Give the session a new title", substring = true).performClick()
        rule.onNode(hasSetTextAction()).assert(hasText("/rename "))
        type("Notes")
        rule.onNodeWithContentDescription("Send").performClick()
        // The new title is checked on the server first, then on screen.
        waitForServer(id, "title", "Notes")
        rule.waitForText("Notes")
        // A bare /rename runs as a command but leaves the title alone.
        type("/rename")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(10_000) { "\"/rename\"" in StandIn.events(id) }
        assertEquals("Notes", StandIn.summary(id).getString("title"))
        // A command queued from the server side shows its text on screen.
        StandIn.event(id, """{"type": "command_queued", "id": "c9", "text": "/compact"}""")
        rule.waitForText("/compact")
    }

    @Test
    fun attachesAPickedFileAndOpensIt() {
        val (_, scenario) = open()
        // The File item starts ACTION_OPEN_DOCUMENT for a result. No picker runs under
        // Robolectric, so the test answers it with a file Uri.
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("File").performClick()
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(file("notes.txt")))
        }
        rule.waitForDescription("notes.txt", substring = true)
        rule.onNodeWithContentDescription("Send").performClick()
        // The sent message comes back listing its attachment count and names.
        rule.waitForText("1 attachment(s): notes.txt")
        // Tapping the attachment opens a view with a Close button; tapping Close removes that
        // view.
        rule.onNodeWithContentDescription("notes.txt", substring = true).performClick()
        rule.waitForText("Close")
        rule.onNodeWithText("Close").performClick()
        rule.waitGone("Close")
    }

    @Test
    fun takesAShareIntoTheDraftAndAttachments() {
        val id = StandIn.session()
        val scenario = openSession(id) {
            action = Intent.ACTION_SEND
            // The text arrives as a SpannableString rather than a String, and the file name holds
            // a non-ASCII letter. Both must come through intact.
            putExtra(Intent.EXTRA_TEXT, SpannableString("shared words"))
            putExtra(Intent.EXTRA_STREAM, file("shäred.txt"))
        }
        rule.waitForDescription("shäred.txt", substring = true)
        rule.onNode(hasSetTextAction()).assert(hasText("shared words"))
        // Recreated, as when the phone turns, the screen keeps the draft and the attachment and takes the share no more.
        scenario.recreate()
        rule.waitForDescription("shäred.txt", substring = true)
        rule.onNode(hasSetTextAction()).assert(hasText("shared words"))
    }

    @Test
    fun answersAQuestionCard() {
        // The session starts with one question event offering two options.
        val (id) = open(
            "", """{"type": "question", "id": "q1", "question": "Which colour?", "options": ["red", "green"]}""",
        )
        rule.waitForText("Which colour?")
        rule.onNodeWithText("green").performClick()
        rule.onNodeWithText("Answer").performClick()
        rule.waitForText("answered")
        // The answer reaches the server as an answers array holding the picked option.
        assertTrue("\"answers\":[\"green\"]" in StandIn.events(id))
    }

    @Test
    fun picksTheModelWarningFirstAndThePermissionMode() {
        // With 50000 context tokens, the session counts as full enough that switching sonnet to
        // opus asks first, while sonnet to claude-sonnet-4-5 does not.
        val (id) = open(""""contextTokens": 50000, "model": "claude-sonnet-4", "permissionMode": "default"""")
        rule.waitForText("sonnet")
        // The same label switches at once; another label in a session this full asks first.
        rule.onNodeWithText("sonnet").performClick()
        rule.onNodeWithText("claude-sonnet-4-5").performClick()
        waitForServer(id, "model", "claude-sonnet-4-5")
        rule.onNodeWithText("sonnet").performClick()
        rule.onNodeWithText("claude-opus-4").performClick()
        rule.waitForText("Switch from sonnet to opus?")
        // Until the switch is confirmed, the server keeps the earlier model.
        assertEquals("claude-sonnet-4-5", StandIn.summary(id).getString("model"))
        rule.onNodeWithText("Switch").performClick()
        waitForServer(id, "model", "claude-opus-4")
        rule.waitForText("opus")
        // The permission-mode picker works the same way: default is changed to plan.
        rule.onNodeWithText("default").performClick()
        rule.onNodeWithText("plan").performClick()
        waitForServer(id, "permissionMode", "plan")
    }

    @Test
    fun pickerHandsOnOnlyAnotherValue() {
        val (id) = open(""""permissionMode": "default"""")
        rule.onNodeWithText("default").performClick()
        // With the menu open, "default" shows twice, on the button and in the list; onLast picks
        // the list entry.
        rule.onAllNodesWithText("default").onLast().performClick()
        // Picking the current value closes the menu and sends nothing.
        rule.onNodeWithText("plan").assertDoesNotExist()
        rule.onNodeWithText("default").performClick()
        rule.onNodeWithText("acceptEdits").performClick()
        waitForServer(id, "permissionMode", "acceptEdits")
        // The log holds exactly one "settings" event, so repeating the current mode added none.
        assertEquals(1, Regex("\"settings\"").findAll(StandIn.events(id)).count())
    }

    @Test
    fun processButtonStopsStartsAndPauses() {
        val (id) = open()
        // Stop ends the session, and the button then offers Start. After Start, a pushed running
        // status turns it into Pause, which returns the session to idle.
        rule.onNodeWithContentDescription("Stop").performClick()
        waitForServer(id, "status", "exited")
        rule.waitForDescription("Start")
        rule.onNodeWithContentDescription("Start").performClick()
        waitForServer(id, "status", "idle")
        StandIn.event(id, """{"type": "status", "state": "running"}""")
        rule.waitForDescription("Pause")
        rule.onNodeWithContentDescription("Pause").performClick()
        waitForServer(id, "status", "idle")
    }

    @Test
    fun keepsTheDraftForReopening() {
        val (id, first) = open()
        type("half a thought")
        // Closing destroys the activity. The draft reappears on the next one, so it is stored
        // outside the activity.
        first.close()
        val scenario = openSession(id)
        rule.waitForText("idle")
        rule.onNode(hasSetTextAction()).assert(hasText("half a thought"))
        // A picked command suggestion is kept too.
        rule.onNode(hasSetTextAction()).performTextReplacement("/re")
        rule.waitForText("Give the session a new title")
        rule.onNodeWithText("Give the session a new title", substring = true).performClick()
        scenario.close()
        openSession(id)
        rule.waitForText("idle")
        rule.onNode(hasSetTextAction()).assert(hasText("/rename "))
    }

    @Test
    fun marksTheSessionReadOnResume() {
        val (id) = open()
        // Opening a session records its id as a key in the "read" preferences.
        assertTrue(context.getSharedPreferences("read", Context.MODE_PRIVATE).contains(id))
    }

    @Test
    fun filesButtonHandsOnTheTarget() {
        open(""""setup": "box", "setupName": "Box"""")
        rule.onNodeWithContentDescription("Files").performClick()
        // The Files button shows a toast naming the target as its setupName, then its setup in
        // brackets, then "~".
        assertEquals("Files: Box (box) ~", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backButtonLeaves() {
        val (_, scenario) = open()
        var activity: MainActivity? = null
        // The activity is captured first, so it can still be checked after Back finishes it.
        scenario.onActivity { activity = it }
        rule.onNodeWithContentDescription("Back").performClick()
        // Back finishes the activity rather than moving within it.
        assertTrue(activity!!.isFinishing)
    }
}
