/*
 * Jobs 10 and 11: the side menu between screens, Settings' text sizes, the tools screens'
 * parameters sent to the box, the UART log started and stopped from the side menu, and the
 * screens' swipe to dismiss.
 */
package com.example.f64

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Robolectric tests that drive the side menu, the Settings and tools pickers, the UART log and
 * swipeRightToDismiss through compose gestures.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsUartTest {
    @After fun close() = closeApp()

    @get:Rule val compose = createEmptyComposeRule()

    /** Drags the right-edge strip to the left, opening the side menu, and taps [item]. */
    private fun menu(item: String) {
        // Drags from 4 px inside the right edge to 300 px from it over 300 ms, a 296 px pull that
        // opens the menu.
        compose.onRoot().performTouchInput { swipe(Offset(right - 4f, centerY), Offset(right - 300f, centerY), 300) }
        compose.onNodeWithText(item).performClick()
        // Waits until the chosen screen has been composed before the caller looks for its
        // controls.
        compose.waitForIdle()
    }

    @Test fun settingsChangeTextSizesAndLanguage() {
        val app = startApp(compose = compose).connect()
        menu("Settings")
        // Each picker is opened by its current value (12 for the log text size, 13 for the
        // partition text size) and then set by choosing the new one.
        compose.onNodeWithText("12").performClick()
        compose.onNodeWithText("16").performClick()
        assertEquals(16, app.vm.logTextSize.value)
        compose.onNodeWithText("13").performClick()
        compose.onNodeWithText("18").performClick()
        assertEquals(18, app.vm.partitionTextSize.value)
        // Opening the menu by the swipe sets the session flag.
        assertTrue(app.vm.menuOpenedInSession.value)
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Deutsch (German)").performClick()
        // The chosen language ends up as the application locale set through AppCompatDelegate.
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test fun toolsScreensSendTheirParametersToTheBox() {
        val app = startApp(compose = compose).connect()
        menu("eMMC tools")
        compose.onNodeWithText("3.00").performClick()
        compose.onNodeWithText("3.30").performClick()
        // Choosing 3.30 sends 1 in the box's setting slot 24; the box stores the last settings it
        // received.
        waitUntil(what = "eMMC VCC") { app.box.settings?.get(24) == 1L }
        menu("UFS tools")
        compose.onNodeWithText("38.4 MHz").performClick()
        compose.onNodeWithText("52 MHz").performClick()
        // "52 MHz" is sent as 3 in slot 3, and the view model's device settings must reflect the
        // same value.
        waitUntil(what = "UFS clock") { app.box.settings?.get(3) == 3L }
        assertEquals(3L, app.vm.deviceSettings.value.ufs_refclk)
    }

    @Test fun uartLogFromTheSideMenuEndsOnTheClipboard() {
        val app = startApp(compose = compose).connect()
        // The expected text is the first non-blank line of stubs/box/uart.txt, read relative to
        // the test's working directory.
        val firstLine = File("stubs/box/uart.txt").readLines().first { it.isNotBlank() }
        menu("Start UART log")
        waitUntil(what = "UART text") { app.vm.uartLogs.value.any { it.text == firstLine } }
        menu("Stop UART log")
        waitUntil(what = "stopped") { !app.vm.uartRunning.value }
        // Advances time by 2.5 s after stopping so the log is copied before the clipboard is read.
        pump(2500)
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(copied.contains(firstLine))
        // The copied log must hold the streamed text but not the box's stop reply.
        assertFalse(copied.contains("UART Stop Success"))
    }

    @Test fun swipingRightDismissesWithTheLatestCallback() {
        val app = startApp(compose = compose)
        // A state read inside setContent, so changing it recomposes the Box with a new onDismiss
        // lambda.
        val target = mutableStateOf("first")
        val dismissed = mutableListOf<String>()
        app.activity.setContent {
            val name = target.value
            // Each composition captures its own name, so the recorded string shows which lambda
            // the gesture detector called.
            Box(Modifier.fillMaxSize().swipeRightToDismiss(onDismiss = { dismissed += name }))
        }
        // A short drag springs back and leaves the detector running; then the caller recomposes.
        compose.onRoot().performTouchInput { swipe(Offset(left + 4f, centerY), Offset(centerX, centerY), 300) }
        // Set after the short drag, so any dismissal from the full-width drag below must come
        // through the recomposed callback.
        target.value = "second"
        compose.onRoot().performTouchInput { swipe(Offset(left + 4f, centerY), Offset(right - 4f, centerY), 300) }
        // Exactly one dismissal carrying "second"; "first" would mean the detector kept the lambda
        // from the first composition.
        assertEquals(listOf("second"), dismissed)
    }
}
