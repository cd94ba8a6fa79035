/*
 * UfsParser and UfsRawDump on the UFS dump built by ufsDump(): the decoded device record and its LUN list, the
 * descriptor presence check, attribute reads, the coloured report lines and the raw text dump.
 */
package com.example.f64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit tests; JUnit makes a new instance per test, so each test parses its own fresh
 * ufsDump().
 */
class UfsParserTest {
    private val dump = ufsDump()
    private val info = UfsParser.parseUfsDeviceInfo(dump)

    @Test
    fun parsesIdentityCapacityAndLuns() {
        // wSpecVersion 0x0310 gives "3.1", and the date word 0x1123 at 0x112 gives November 2023.
        assertEquals("3.1 (JESD220E January 2020)", info.specVersionText)
        assertEquals("November 2023", info.manufactureDateText)
        assertEquals("KIOXIA", info.manufacturerName); assertEquals("THGJFMT2E46BATV", info.productName)
        assertEquals("(Gen13)", info.kioxiaGen)
        assertEquals("1234AB", info.serialNumber); assertEquals("0100", info.productRevision)
        assertEquals(4, info.maxHsGear)
        // Free units are total minus configured: 2000 - 1000 - 200 = 800.
        assertEquals(2000L, info.totalAllocationUnits); assertEquals(800L, info.freeAllocationUnits)
        // The 4 MiB unit follows from the geometry's 8192 at 0xD0D together with 1 at 0xD11.
        assertEquals(4L shl 20, info.allocationUnitBytes)
        // The RPMB block size is 2^8 = 256 bytes, from the 8 at 0x60A, so 16384 blocks × 256 = 4
        // MiB.
        assertEquals(4L shl 20, info.rpmbRegion0Bytes)
        // 50 shared WriteBooster units at 4 MiB each.
        assertEquals(50L * (4 shl 20), info.writeBoosterSharedBytes)
        assertEquals(1, info.configDescrLock)
        assertEquals(0x101L, info.extendedFeatures); assertFalse(info.hpbSupported)
        // LU1 has bLUEnable 0 and is left out, so only 0 and 2 are listed.
        assertEquals(listOf(0, 2), info.luns.map { it.index })
        val (lu0, lu2) = info.luns
        // The unit's block-size byte 12 means 2^12 = 4096 bytes per block.
        assertEquals(4096L * 1_024_000, lu0.logicalBytes)
        assertTrue(lu0.bootEnabled); assertFalse(lu0.hpbEnabled); assertFalse(lu0.dynamicCapacityAdjusted)
        // LU2's 2048 logical blocks against 1024 physical blocks make the two sizes differ, which
        // flags dynamic capacity adjustment; its bLUEnable 2 gives HPB.
        assertEquals(4096L * 2048, lu2.logicalBytes); assertEquals(4096L * 1024, lu2.physicalBytes)
        assertFalse(lu2.bootEnabled); assertTrue(lu2.hpbEnabled); assertTrue(lu2.dynamicCapacityAdjusted)
    }

    @Test
    fun missingDescriptorsListsZeroLengthBytesInOrder() {
        // A zeroed 0x1000-byte buffer has a zero length byte at every descriptor offset, and the
        // names come back in this fixed order.
        assertTrue(UfsParser.missingDescriptors(dump).isEmpty())
        assertEquals(
            listOf("Configuration", "RPMB Unit", "Interconnect", "Geometry", "Power Parameters", "Device Health"),
            UfsParser.missingDescriptors(ByteArray(0x1000))
        )
    }

    @Test
    fun attributeLowByteKeepsTheSlotsLastByte() {
        // Attribute 3 is stored as 0x0103 in its 8-byte slot at 0x2018; only the last byte, 3, is
        // returned.
        assertEquals(3, UfsParser.attributeLowByte(dump, 3))
    }

    @Test
    fun allLogLinesCarryTheirColourIds() {
        val lines = UfsParser.buildAllUfsLogLines(info)
        assertTrue(UfsLogLine("HS Gear: HS-G1 HS-G2 HS-G3 HS-G4", 18) in lines)
        assertTrue(UfsLogLine("KIOXIA THGJFMT2E46BATV (November 2023) rev. 0100 sn. 0x1234AB", 2) in lines)
        assertTrue(UfsLogLine("Universal Flash Storage Version: 3.1 (JESD220E January 2020)", 10) in lines)
        // 800 units × 4,194,304 bytes = 3,355,443,200.
        assertTrue(lines.any { it.colorId == 52 && it.text.startsWith("Free Allocation Units: 800 → 3,355,443,200 Bytes") })
        // 4096 × 1,024,000 = 4,194,304,000 bytes for LUN0.
        assertTrue(lines.any { it.colorId == 53 && it.text.startsWith("   LUN0: 4,194,304,000 Bytes") && it.text.endsWith(" + Boot Enabled") })
        assertTrue(lines.any { it.colorId == 53 && it.text.startsWith("   LUN2: 8,388,608 Bytes") && it.text.endsWith("→ HPB Enabled → Dynamic Capacity Adjusted") })
        assertTrue(UfsLogLine("Configuration Descriptor OTP: Locked", 55) in lines)
    }

    /** Device Health Descriptor: bPreEOLInfo at 0x02, bDeviceLifeTimeEstA at 0x03, bDeviceLifeTimeEstB at 0x04. */
    @Test
    fun healthLinesFollowTheHealthDescriptorLayout() {
        assertEquals(1, info.bPreEOLInfo); assertEquals(2, info.bDeviceLifeTimeEstA); assertEquals(10, info.bDeviceLifeTimeEstB)
        val lines = UfsParser.buildUfsHealthLines(info)
        // A life-time value n reads as (n-1)×10% to n×10%, so A = 2 gives 10% - 20% and B = 10
        // gives 90% - 100%.
        assertTrue(UfsLogLine("   Life Time Est. A (SLC): 10% - 20% Device Life Time Used", 53) in lines)
        assertTrue(UfsLogLine("   Life Time Est. B (MLC): 90% - 100% Device Life Time Used", 54) in lines)
        assertTrue(UfsLogLine("   Pre End of Life Info: Normal", 53) in lines)
    }

    @Test
    fun rawDumpPrintsEverySectionInOrder() {
        // Headings are found as "\r\n" + name + "\r\n". The first heading opens the text with no
        // leading line break, which is why it is checked with startsWith and skipped by drop(1).
        val text = UfsRawDump.build(dump)
        val sections = listOf(
            "Device Descriptor", "Configuration Descriptor", "Unit Descriptor", "RPMB Unit Descriptor",
            "Interconnect Descriptor", "String Descriptor - Manufacturer Name", "String Descriptor - Product Revision Level",
            "Geometry Descriptor", "Power Parameters Descriptor", "Device Health Descriptor", "Flags", "Attributes"
        ).map { text.indexOf("\r\n$it\r\n") }
        assertTrue(sections.toString(), text.startsWith("Device Descriptor\r\n") && sections.drop(1).all { it > 0 })
        // Equal to its sorted copy only if the headings appear in the listed order.
        assertEquals(sections.sorted(), sections)
        // Sample lines from several sections: 0x3E8 is the 1000 configured units and 0xFA000 is
        // LU0's 1,024,000 blocks. Each check uses the line itself as its failure message.
        for (s in listOf(
            "   wSpecVersion: 0x0310\r\n", "         dNumAllocUnits: 0x000003E8\r\n", "     qLogicalBlockCount: 0x00000000000FA000\r\n",
            "   String Value: KIOXIA\r\n", "   String Value: 1234AB\r\n   RAW Value:\r\n    12 34 AB \r\n",
            "   bPreEOLInfo: 0x01\r\n", "   bConfigDescrLock: 0x01\r\n", "   dSecondsPassed: Value is Write Only\r\n"
        )) assertTrue(s, s in text)
    }
}
