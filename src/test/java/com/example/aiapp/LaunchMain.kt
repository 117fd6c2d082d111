package com.example.aiapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (Surefire's default patterns skip its name): the app's start under Robolectric. It opens MainActivity
 * against the agent server at -Dserver (default: the stand-in on this machine, port 8765), prints what the screen
 * shows and writes target/launch.png. Run: mvn -q test -Dtest=LaunchMain [-Dserver=http://127.0.0.1:8765]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchMain {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun launch() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_SERVER, System.getProperty("server", MainActivity.DEFAULT_SERVER))
        System.getProperty("session")?.let { intent.putExtra(MainActivity.EXTRA_SESSION, it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // The summary and transcript come from the server on other threads: let them arrive and settle.
        repeat(20) { Thread.sleep(200); rule.waitForIdle() }
        println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/launch.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: target/launch.png")
        }
    }
}
