/*
 * Jobs 8 and 9: switching the boot slot (QTI and misc) and the boot LUN, Quick Set writes that
 * reach the box, and a write the box refuses.
 */
package com.example.f64

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric tests of slot and boot-LUN switching and Quick Set attribute and flag writes. Each
 * result is checked against the box's own blocks or attributes, not only the view model.
 */
@RunWith(RobolectricTestRunner::class)
class SlotQuickSetTest {
    @After fun close() = closeApp()

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Value of the "Active Slot: " info row, or null when the rows do not contain it yet.
     */
    private fun RunningApp.slot() =
        vm.partitionRows.value.filterIsInstance<PartitionRow.Info>().firstOrNull { it.label == "Active Slot: " }?.value

    /**
     * Also requires scanBusy to be false, so the condition is read from rows of a finished rescan
     * rather than a half-updated list.
     */
    private fun RunningApp.waitForRescan(what: String, condition: () -> Boolean) =
        waitUntil(what = what) { !vm.scanBusy.value && condition() }

    @Test fun tappingTheSlotRowSwitchesTheQtiSlotInTheBoxGpt() {
        val app = startApp(compose = compose).connect().search()
        // The row may be off screen in the scrolling list, so it is scrolled into view before the
        // click; "OK" then confirms the dialog.
        compose.onNodeWithTag("partition_list").performScrollToNode(hasText("Active Slot: Slot A [_a]"))
        compose.onNodeWithText("Active Slot: Slot A [_a]").performClick()
        compose.onNodeWithText("OK").performClick()
        app.waitForRescan("slot B") { app.slot() == "Slot B [_b]" }
        val boot = app.partition("boot_a")
        // Blocks 0 to 5 cover the protective MBR, the primary header at LBA 1 and, at 4 KiB
        // blocks, the 16,384-byte entry array in LBAs 2 to 5.
        val gpt = GptParser.parse(app.box.readBlocks(boot.lun, 0, 6))
        val attrs = gpt.partitions.associate { it.name to it.attributes }
        // A result of 1 means slot B is active according to the QTI attribute bits of boot_a and
        // boot_b.
        assertEquals(1, BootSlotParser.qcomActiveSlot(attrs.getValue("boot_a"), attrs.getValue("boot_b")))
        // Reading from alternateLba - 4 gets the four backup array blocks followed by the backup
        // header, so a valid result means the switch resealed the backup copy as well.
        assertTrue(GptParser.parseBackup(app.box.readBlocks(boot.lun, gpt.header!!.alternateLba - 4, 5), 4096).valid)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Boot slot switched"))
    }

    @Test fun theMiscSchemeSwitchesThroughTheControlBlock() {
        // With the "misc" slot scheme, the active slot lives in the misc partition's first block,
        // which is read back below.
        val app = startApp(compose = compose, slots = "misc").connect().search()
        assertEquals("Slot A [_a]", app.slot())
        app.vm.switchBootSlot()
        app.waitForRescan("slot B") { app.slot() == "Slot B [_b]" }
        val misc = app.partition("misc")
        assertEquals(1, BootSlotParser.miscActiveSlot(app.box.readBlocks(misc.lun, misc.firstLba, 1)))
    }

    @Test fun bootLunAndQuickSetWritesReachTheBox() {
        val app = startApp(compose = compose).connect().search()
        compose.onNodeWithText("Boot LUN: Boot LU A").performClick()
        compose.onNodeWithText("OK").performClick()
        // Both the box's attribute 0 and the view model's bootLun must reach 2 before the row text
        // is checked.
        waitUntil(what = "boot LUN B") { app.box.attribute(0) == 2L && app.vm.bootLun.value == 2 }
        // The clock row opens Quick Set, as SlotActionClick says.
        compose.onNodeWithText("Boot LUN: Boot LU B").assertExists()
        // Identified again, the unit whose bBootLunID is B (LU 2) is the boot-enabled one.
        app.search()
        // After a fresh search, the log line for LUN2 must mark it as boot-enabled.
        assertTrue(app.vm.uartLogs.value.any { it.text.startsWith("   LUN2: ") && it.text.endsWith(" + Boot Enabled") })
        compose.onNodeWithText("Reference Clock: 26 MHz").performClick()
        // Quick Set loads its values from the box, so the test waits for refClkFreq 1, which
        // matches the "26 MHz" row.
        waitUntil(what = "loaded") { app.vm.quickSetState.value.refClkFreq == 1 }
        // Opens the picker by its current text and picks the new value. Waiting for busyIdn to
        // clear keeps the next choice from overlapping a write still in progress.
        fun choose(from: String, to: String, done: () -> Boolean) {
            compose.onNodeWithText(from).performClick()
            compose.onNodeWithText(to).performClick()
            waitUntil(what = to) { done() && app.vm.quickSetState.value.busyIdn == null }
        }
        // "38.4 MHz" is stored as 2 in attribute 10, both on the box and in the view model.
        choose("26 MHz", "38.4 MHz") { app.box.attribute(10) == 2L && app.vm.quickSetState.value.refClkFreq == 2 }
        choose("Level 0", "Level 5") { app.box.attribute(3) == 5L }
        choose("Not Enabled", "Enabled") { app.box.flag(6) && app.vm.quickSetState.value.purgeEnable == 1 }
        // Switching purge off goes through the view model directly; the flag must clear on the box
        // and in the state.
        app.vm.setPurgeEnableOff()
        waitUntil(what = "purge off") { !app.box.flag(6) && app.vm.quickSetState.value.purgeEnable == 0 }
        // Expects a logged one-block read of LBA 0 on LUN 0 to have taken place during these
        // steps.
        assertTrue(app.vm.uartLogs.value.any { it.text.startsWith("[BUF] READ LBA lun=0 lba=0 blocks=1") })
    }

    @Test fun aWriteTheBoxRefusesIsReported() {
        val app = startApp(compose = compose).connect().search()
        // busyIdn is set to the attribute's idn as soon as the call returns, before the box has
        // answered.
        app.vm.writeUfsAttribute(10, 7, "bRefClkFreq")
        assertEquals(10, app.vm.quickSetState.value.busyIdn)
        waitUntil(what = "refusal") { ShadowToast.getTextOfLatestToast()?.startsWith("bRefClkFreq write failed") == true }
        waitUntil(what = "idle") { app.vm.quickSetState.value.busyIdn == null }
        // After the refusal the box keeps 1, and the state must not take on the rejected 7.
        assertEquals(1L, app.box.attribute(10))
        assertFalse(app.vm.quickSetState.value.refClkFreq == 7)
    }
}
