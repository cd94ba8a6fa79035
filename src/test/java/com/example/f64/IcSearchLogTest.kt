/*
 * Jobs 3 and 4: the IC search with a UFS chip, an eMMC chip and an empty socket; the JEDEC dump;
 * the log's double-tap actions.
 */
package com.example.f64

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class IcSearchLogTest {
    /**
     * Destroys each test's activity so the next test starts fresh.
     */
    @After fun close() = closeApp()

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The whole log as one newline-joined string; the copy test expects exactly this text on the
     * clipboard.
     */
    private fun RunningApp.logText() = vm.uartLogs.value.joinToString("\n") { it.text }

    /**
     * The search is started by a click on the "IC Search" node, not through the view model, so the
     * button's wiring is covered too.
     */
    @Test fun ufsSearchLogsTheReportAndJedecLogsShowTheDump() {
        val app = startApp(compose = compose).connect()
        compose.onNodeWithText("IC Search").performClick()
        waitUntil(what = "partition scan") { !app.vm.scanBusy.value && app.vm.partitionRows.value.isNotEmpty() }
        assertTrue(app.logText().contains("UFS Identification:"))
        val lunLine = app.vm.uartLogs.value.first { it.text.startsWith("Boot LUN: ") }
        assertEquals("Boot LUN: Boot LU A", lunLine.text)
        // "Boot LUN: " is 10 characters, so offset 12 lies inside "Boot LU A", and exactly one
        // annotation with the boot-LUN tag must cover it.
        assertEquals(UFS_BOOT_LUN_TAG, lunLine.getStringAnnotations(12, 12).single().tag)
        assertEquals(1, app.vm.bootLun.value)
        assertTrue(app.vm.uartLogs.value.any { it.text == "Reference Clock: 26 MHz" })
        compose.onNodeWithText("JEDEC Logs").performClick()
        // The JEDEC view must show the dump's first non-blank line; substring matching allows the
        // node to hold more text.
        compose.onNodeWithText(app.vm.ufsRawDump.value!!.lines().first { it.isNotBlank() }, substring = true).assertExists()
    }

    @Test fun emmcSearchShowsItsDumpPartitionsAndWrites() {
        // search() waits until the scan is idle and partition rows exist.
        val app = startApp(compose = compose, chip = "emmc").connect().search()
        assertTrue(app.vm.emmcRawDump.value!!.startsWith("CID:"))
        val rows = app.vm.partitionRows.value
        assertEquals(listOf("USER", "BOOT1", "BOOT2"), rows.filterIsInstance<PartitionRow.LunHeader>().map { it.name })
        assertTrue(app.logText().contains("   RPMB: "))
        // The user area's 256-entry array is longer than the first read: it is read again whole.
        assertTrue(rows.filterIsInstance<PartitionRow.GptStatus>().all { it.valid })
        // The eMMC scan yields exactly two GptNote rows.
        assertEquals(2, rows.count { it is PartitionRow.GptNote })
        val persist = app.partition("persist")
        // The partition uses 512-byte blocks, so the 4096 seeded random bytes fill 8 blocks, which
        // are read back from the box starting at firstLba.
        assertEquals(512, persist.blockBytes)
        val data = Random(3).nextBytes(4096)
        app.vm.writePartition(persist, contentUri(File(app.activity.cacheDir, "p.bin").apply { writeBytes(data) }))
        // The only sign that the write finished is the toast starting with "Wrote".
        waitUntil(what = "eMMC write") { ShadowToast.getTextOfLatestToast()?.startsWith("Wrote") == true }
        assertArrayEquals(data, app.box.readBlocks(0, persist.firstLba, 8))
    }

    @Test fun anEmptySocketIsReported() {
        val app = startApp(compose = compose, chip = "none").connect()
        app.vm.startIcSearch()
        waitUntil(what = "no chip") { app.logText().contains("No IC detected in the socket") }
        // Lets the Compose clock run the effect that shows the toast before the toast is checked.
        compose.waitForIdle()
        assertEquals("No IC detected in the socket", ShadowToast.getTextOfLatestToast())
        assertTrue(app.vm.partitionRows.value.isEmpty())
    }

    /**
     * A double tap on a log line opens the Copy logs / Clear logs actions; each action needs its
     * own double tap.
     */
    @Test fun doubleTapOnTheLogCopiesAndClearsIt() {
        val app = startApp(compose = compose).connect()
        compose.onNodeWithText("Connected to", substring = true).performTouchInput { doubleClick() }
        compose.onNodeWithText("Copy logs").performClick()
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(app.logText(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Connected to", substring = true).performTouchInput { doubleClick() }
        compose.onNodeWithText("Clear logs").performClick()
        assertTrue(app.vm.uartLogs.value.isEmpty())
    }
}
