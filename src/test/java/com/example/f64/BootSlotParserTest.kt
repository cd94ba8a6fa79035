/*
 * BootSlotParser: the active slot from QTI GPT attribute words and from a misc partition's bootloader control
 * block ("BCAB" at 0x800, CRC32 over its first 28 bytes), and rewriting that block to switch slots.
 */
package com.example.f64

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BootSlotParserTest {
    /** A misc image with a two-slot control block; slot records carry priority, tries 7 and successful_boot. */
    private fun misc(prioA: Int, prioB: Int): ByteArray {
        val d = ByteArray(0x900)
        "_a".toByteArray().copyInto(d, 0x800)
        d.putLe(0x804, 0x42414342, 4); d[0x808] = 1; d[0x809] = 2
        d[0x80C] = (0xF0 or prioA).toByte(); d[0x80E] = (0xF0 or prioB).toByte(); d[0x80F] = 1
        d.putLe(0x81C, crc32Of(d, 0x800, 28), 4)
        return d
    }

    private fun flag(b: Int) = b.toLong() shl 48

    /** Flag byte (bits 48-55): priority bits 0-1, active bit 2, retry count bits 3-5, successful bit 6. */
    @Test
    fun qcomActiveSlotFromPriorityThenActiveBit() {
        assertEquals(0, BootSlotParser.qcomActiveSlot(flag(0x07), flag(0x3A))) // priority 3 beats 2 whatever the retries
        assertEquals(1, BootSlotParser.qcomActiveSlot(flag(0x02), flag(0x06))) // equal priority: B is active
        assertNull(BootSlotParser.qcomActiveSlot(flag(0x40), 0L))
    }

    @Test
    fun miscActiveSlotNeedsMagicAndCrc() {
        assertEquals(1, BootSlotParser.miscActiveSlot(misc(14, 15)))
        val badMagic = misc(14, 15).also { it[0x804] = 0 }
        assertNull(BootSlotParser.miscActiveSlot(badMagic))
        val badCrc = misc(14, 15).also { it[0x81C]++ }
        assertNull(BootSlotParser.miscActiveSlot(badCrc))
    }

    @Test
    fun setMiscActiveSlotSwitchesOnACopy() {
        val d = misc(15, 14)
        val before = d.copyOf()
        val out = BootSlotParser.setMiscActiveSlot(d, 1, 0)!!
        assertEquals(1, BootSlotParser.miscActiveSlot(out))
        assertArrayEquals(before, d)
        assertEquals(0, BootSlotParser.miscActiveSlot(d))
        assertEquals(0xFE.toByte(), out[0x80C]) // slot A lowered from 15 to 14
        assertEquals(0x6F, out[0x80E].toInt() and 0x7F) // slot B: priority 15, tries 6
        assertEquals(0.toByte(), out[0x80F]) // slot B's verity_corrupted cleared on a switch
        assertNull(BootSlotParser.setMiscActiveSlot(d, 2, 0))
    }

    @Test
    fun slotTextNamesTheSuffix() {
        assertEquals("Slot A [_a]", BootSlotParser.slotText(0))
        assertEquals("Slot B [_b]", BootSlotParser.slotText(1))
    }
}
