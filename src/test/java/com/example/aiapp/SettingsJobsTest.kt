/*
 * Drives the running app through ActivityScenario against the agent server that StandIn starts,
 * and checks results on screen, in the server's summary and on the system clipboard. One test
 * shows metered usage from the /usage feed. The other walks the session settings dialog through
 * renaming, setting the effort, copying the render report and running the scroll check.
 */
package com.example.aiapp

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Usage and the session settings dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Text of the clipboard's first item, or an empty string when there is no clip.
     */
    private fun clipboard() = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString().orEmpty()

    @Test
    fun showsUsageFromTheFeed() {
        // Sets a used fraction of 0.9 for the provider metered, which the glyph must show as 90%.
        StandIn.call("POST", "/usage", """{"providers": {"metered": {"used": 0.9, "window": "5h", "resetsAt": null}}}""")
        openSession(StandIn.session(""""provider": "metered""""))
        rule.waitForDescription("Usage 90%")
        rule.onNodeWithContentDescription("Usage").performClick()
        rule.waitForText("metered: 90% of the 5h window")
    }

    @Test
    fun settingsDialogRenamesSetsEffortAndReports() {
        // Thirty notes numbered 0 to 29, so note 29 is the newest.
        val notes = Array(30) { """{"type": "note", "text": "note $it"}""" }
        val id = StandIn.session(""""takesEffort": true, "effort": "low"""", *notes)
        openSession(id)
        rule.waitForText("note 29")
        // A crash that the start's recorder saved shows in the next report, and in that one only.
        Thread { throw IllegalStateException("boom for the report") }.apply { start(); join() }
        rule.onNodeWithContentDescription("Session settings").performClick()
        rule.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Renamed")
        rule.onNodeWithText("Rename").performClick()
        // The rename counts only once the server's summary carries the new title.
        rule.waitUntil(10_000) { StandIn.summary(id).getString("title") == "Renamed" }
        rule.waitGone("Session settings")
        rule.onNodeWithText("Renamed").performClick()
        rule.onNodeWithContentDescription("Session settings").performClick()
        rule.onNodeWithText("high").performClick()
        rule.waitUntil(10_000) { StandIn.summary(id).getString("effort") == "high" }
        // Opened again, the dialog shows the effort set, not the one the screen opened with.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Session settings").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("high") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Copy render report").performClick()
        // The first report holds the crash thrown above. The second copy lacks it, so a saved
        // crash is reported only once.
        assertTrue(clipboard().startsWith("ai-app render report"))
        assertTrue("boom for the report" in clipboard())
        rule.onNodeWithText("Copy render report").performClick()
        assertFalse("boom for the report" in clipboard())
        rule.onNodeWithText("Run scroll check").performClick()
        // The scroll check writes its result to the clipboard, and the test waits up to 20 seconds
        // for it.
        rule.waitUntil(20_000) { "scroll check:" in clipboard() }
    }
}
