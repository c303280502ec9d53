/*
 * Launches MainActivity under Robolectric with the settings-export provider already registered,
 * waits for Compose to go idle, then draws the window's decor view into a bitmap and writes it as
 * a PNG.
 */
package com.belnevex.voice.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.exporter.SettingsExportStandIn
import java.io.File

/** The app's start in its host, Robolectric: opens MainActivity, as the launcher does, and saves the home screen to target/home.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class StartAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Registered before the launch so the provider's authority already resolves when the
        // activity starts.
        SettingsExportStandIn.install()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val screen = activity.window.decorView
                val home = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(home))
                // The relative path resolves against the working directory, whose target folder
                // must already exist.
                File("target/home.png").outputStream().use { home.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
