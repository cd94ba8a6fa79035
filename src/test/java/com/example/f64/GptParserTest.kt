/*
 * GptParser on GPT images built with real CRC32s: a full parse with its backup, a truncated entry array, a broken
 * header CRC, no GPT at all, 4096-byte blocks, backup failures and the A/B slot swap re-parsed afterwards.
 */
package com.example.f64

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GptParserTest {
    /**
     * Sets the attribute flag byte at bits 48-55 to 0x3F; only boot_a carries it, so the swap test
     * can see it move to boot_b.
     */
    private val active = 0x003FL shl 48
    /**
     * With 512-byte blocks, boot_a spans LBAs 34-35 (2 blocks, 1024 bytes), boot_b 36-37, and
     * system only 38; the type byte is repeated to fill each type GUID.
     */
    private val parts = listOf(
        Part("boot_a", 0x11, 34, 35, active), Part("boot_b", 0x22, 36, 37), Part("system", 0x33, 38, 38)
    )

    @Test
    fun parsesPrimaryAndBackupOfA512ByteImage() {
        // The array blocks follow system at LBA 38, so the backup array starts at LBA 39 and the
        // backup header sits at LBA 71, making the image 72 blocks long.
        val img = gptImage(512, parts)
        val r = GptParser.parse(img)
        assertTrue(r.isGpt); assertNull(r.error)
        assertEquals(512, r.blockSize)
        assertTrue(r.mbrValid); assertTrue(r.mbrPartition0!!.isProtective)
        val h = r.header!!
        assertTrue(h.headerCrcValid); assertTrue(r.entriesCrcValid)
        assertEquals(1L, h.myLba); assertEquals(71L, h.alternateLba); assertEquals(2L, h.partitionEntryLba)
        // The first three GUID fields are stored little-endian, so bytes 00 01 02 03 print as
        // 03020100.
        assertEquals("03020100-0504-0706-0809-0A0B0C0D0E0F", h.diskGuid)
        assertEquals(GPT_ENTRIES, r.entriesParsed); assertFalse(r.truncated)
        // 34 blocks are the MBR, the header and a 32-block entry array (128 entries of 128 bytes =
        // 16384 bytes); 34 × 512 = 17408.
        assertEquals(34, r.requiredBlocks); assertEquals(17408L, r.requiredBytes)
        assertEquals(listOf("boot_a", "boot_b", "system"), r.partitions.filter { it.used }.map { it.name })
        val a = r.partitions[0]
        assertEquals("11111111-1111-1111-1111-111111111111", a.typeGuid)
        assertEquals(active, a.attributes); assertEquals(1024L, a.sizeBytes)
        assertFalse(r.partitions[3].used); assertEquals(0L, r.partitions[3].sizeBytes)

        // Blocks 39 to 71 hold the backup array followed by the backup header, so the header's
        // partitionEntryLba is 39.
        val backup = GptParser.parseBackup(img.copyOfRange(39 * 512, img.size), 512)
        assertTrue(backup.valid); assertNull(backup.error)
        assertEquals(71L, backup.header!!.myLba); assertEquals(39L, backup.header!!.partitionEntryLba)
        assertEquals(h.partitionEntryArrayCrc32, backup.header!!.partitionEntryArrayCrc32)
    }

    @Test
    fun truncatedArrayReportsTheBlocksStillNeeded() {
        // 10240 bytes end inside the array, which begins at byte 1024; (10240 − 1024) / 128 = 72
        // whole entries. The required size still comes from the header.
        val r = GptParser.parse(gptImage(512, parts).copyOf(10240))
        assertTrue(r.isGpt); assertTrue(r.header!!.headerCrcValid)
        assertTrue(r.truncated); assertEquals(72, r.entriesParsed)
        assertFalse(r.entriesCrcValid)
        assertEquals(34, r.requiredBlocks); assertEquals(17408L, r.requiredBytes)
    }

    @Test
    fun headerChangedAfterSealingFailsItsCrcOnly() {
        val img = gptImage(512, parts)
        // The change comes after the header CRC was written, so only the header CRC check fails
        // and the entry array still matches its CRC.
        img[512 + 40]++ // firstUsableLba
        val r = GptParser.parse(img)
        assertTrue(r.isGpt)
        assertFalse(r.header!!.headerCrcValid)
        assertTrue(r.entriesCrcValid)
    }

    @Test
    fun imageWithoutGptSetsErrorButKeepsTheMbr() {
        // The copy keeps the MBR, and zeroing LBA 1 removes the header signature; the MBR's
        // protective 0xEE entry still parses.
        val img = gptImage(512, parts).copyOf(1024)
        img.fill(0, 512, 1024)
        val r = GptParser.parse(img)
        assertFalse(r.isGpt); assertNotNull(r.error)
        assertNull(r.header); assertTrue(r.partitions.isEmpty())
        assertTrue(r.mbrValid); assertEquals(0xEE, r.mbrPartition0!!.type)
    }

    @Test
    fun detects4096ByteBlocks() {
        // 4096-byte blocks hold the 16384-byte array in 4 blocks, so 6 are required (LBA 0, LBA 1
        // and 4 array blocks); userdata's LBAs 6-9 give 4 × 4096 bytes.
        val img = gptImage(4096, listOf(Part("userdata", 0x44, 6, 9)))
        assertEquals(4096, GptParser.detectBlockSize(img))
        val r = GptParser.parse(img)
        assertEquals(4096, r.blockSize)
        assertTrue(r.header!!.headerCrcValid); assertTrue(r.entriesCrcValid)
        assertEquals(6, r.requiredBlocks)
        assertEquals(4L * 4096, r.partitions[0].sizeBytes)
    }

    @Test
    fun backupWithBadArrayOrNoSignatureIsInvalid() {
        // The slice starts with the backup array, and offset 56 is inside the first entry's name.
        // The backup header's CRC stays valid, but its array CRC no longer matches.
        val tail = gptImage(512, parts).copyOfRange(39 * 512, 72 * 512)
        tail[56]++ // first entry's name
        val bad = GptParser.parseBackup(tail, 512)
        assertFalse(bad.valid); assertTrue(bad.signatureFound)
        assertTrue(bad.headerCrcValid); assertFalse(bad.entriesCrcValid)
        assertNotNull(bad.header)

        // All-zero bytes carry no signature, so no header is found.
        val none = GptParser.parseBackup(ByteArray(1024), 512)
        assertFalse(none.valid); assertFalse(none.signatureFound); assertNotNull(none.error)
    }

    @Test
    fun swapSlotPairsSwapsTypeAndAttributesAndResealsBothCrcs() {
        val img = gptImage(512, parts)
        // Returns 1 for the single _a/_b pair. Names and LBAs stay in place, type GUIDs and
        // attributes trade places, and both CRCs must be rewritten for the re-parse to pass.
        assertEquals(1, GptParser.swapSlotPairs(img, 512, 1024, 512))
        val r = GptParser.parse(img)
        assertTrue(r.header!!.headerCrcValid); assertTrue(r.entriesCrcValid)
        val (a, b, sys) = r.partitions
        assertEquals("boot_a", a.name); assertEquals(34L, a.firstLba)
        assertEquals("22222222-2222-2222-2222-222222222222", a.typeGuid); assertEquals(0L, a.attributes)
        assertEquals("11111111-1111-1111-1111-111111111111", b.typeGuid); assertEquals(active, b.attributes)
        assertEquals("33333333-3333-3333-3333-333333333333", sys.typeGuid)
    }
}
