/*
 * Jobs 5, 6 and 7: the partition explorer's rows, reading a partition from its row, writing a
 * file and erasing against the box's stores, the size refusals and a cancelled read.
 */
package com.example.f64

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
class PartitionTest {
    @After fun close() = closeApp()

    /**
     * An empty rule launches no activity of its own; each test hands it to startApp so node
     * lookups and waits use the app's screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns null until a toast has been shown. Partition jobs finish asynchronously, so tests
     * poll this inside waitUntil rather than reading it once.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    @Test fun explorerListsEachLunWithSlotAndAndroidRows() {
        val app = startApp(compose = compose).connect().search()
        val rows = app.vm.partitionRows.value
        // Labels keep their trailing ": ", so lookups below must match them exactly; if two rows
        // share a label, associate keeps the last one.
        val info = rows.filterIsInstance<PartitionRow.Info>().associate { it.label to it }
        assertEquals("Slot A [_a]", info.getValue("Active Slot: ").value)
        assertEquals(BOOT_SLOT_TAG, info.getValue("Active Slot: ").clickTag)
        assertTrue(info.getValue("Android Version: ").value.startsWith("14"))
        assertEquals("2024-05-05", info.getValue("Security Patch: ").value)
        assertTrue(rows.filterIsInstance<PartitionRow.GptStatus>().all { it.valid })
        val boot = app.partition("boot_a")
        assertEquals(8L shl 20, boot.sizeBytes)
        // The size must equal the inclusive LBA range times the block size; for example, 8 MiB at
        // 4096-byte blocks is 2048 blocks, so lastLba = firstLba + 2047.
        assertEquals(boot.sizeBytes, (boot.lastLba - boot.firstLba + 1) * boot.blockBytes)
    }

    @Test fun readingAPartitionFromItsRowSavesItsBytes() {
        val app = startApp(compose = compose).connect().search()
        compose.onNode(hasSetTextAction()).performTextInput("persist")
        // The typed text also sits in the search field, so the matcher excludes nodes with a
        // set-text action to click the partition row rather than the field.
        compose.onNode(hasText("persist") and !hasSetTextAction()).performClick()
        compose.onNodeWithText("Read partition").performClick()
        waitUntil(what = "saved") { toast()?.startsWith("Saved to ") == true }
        val row = app.partition("persist")
        val saved = File(toast()!!.removePrefix("Saved to ")).readBytes()
        // The saved file must hold the whole partition: sizeBytes / blockBytes blocks from
        // firstLba on the row's LUN.
        assertArrayEquals(app.box.readBlocks(row.lun, row.firstLba, (row.sizeBytes / row.blockBytes).toInt()), saved)
    }

    @Test fun writeAndEraseReachTheBoxAndBadFilesAreRefused() {
        val app = startApp(compose = compose).connect().search()
        val row = app.partition("persist")
        // The seeded Random makes the data repeatable. 10000 bytes is not a whole number of
        // blocks, so the last of the three blocks read back (12,288 bytes at 4 KiB) must be
        // zero-padded past byte 10000.
        val data = Random(7).nextBytes(10000)
        val file = File(app.activity.cacheDir, "image.bin").apply { writeBytes(data) }
        app.vm.writePartition(row, contentUri(file))
        // Waiting for scanBusy to clear as well as for the toast lets the write's follow-up work
        // end before the box is read directly.
        waitUntil(what = "write") { toast()?.startsWith("Wrote") == true && !app.vm.scanBusy.value }
        val written = app.box.readBlocks(row.lun, row.firstLba, 3)
        assertArrayEquals(data, written.copyOf(10000))
        assertTrue(written.drop(10000).all { it == 0.toByte() })

        app.vm.erasePartition(row)
        waitUntil(what = "erase") { toast() == "Erased persist" }
        assertTrue(app.box.readBlocks(row.lun, row.firstLba, 16).all { it == 0.toByte() })

        // A file one 4096-byte block larger than the partition is refused; the 100-byte file after
        // it is refused too, with its own toast.
        file.writeBytes(ByteArray((row.sizeBytes + 4096).toInt()))
        app.vm.writePartition(row, contentUri(file))
        waitUntil(what = "too large") { toast()?.startsWith("File too large") == true }
        file.writeBytes(ByteArray(100))
        app.vm.writePartition(row, contentUri(file))
        waitUntil(what = "too small") { toast()?.startsWith("File is empty") == true }
    }

    @Test fun aReadCanBeCancelled() {
        val app = startApp(compose = compose).connect().search()
        app.vm.readPartition(app.partition("userdata"))
        // partitionOp is already set when readPartition returns, so the cancel below lands while
        // the read is still in progress.
        assertTrue(app.vm.partitionOp.value != null)
        app.vm.cancelPartitionOp()
        waitUntil(what = "cancelled") { toast() == "Reading cancelled" }
        assertTrue(app.vm.partitionOp.value == null)
        // A cancelled read must leave no partial userdata.part in the cache directory.
        assertTrue(!File(app.activity.cacheDir, "userdata.part").exists())
    }
}
