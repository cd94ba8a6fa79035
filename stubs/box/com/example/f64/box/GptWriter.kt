/*
 * Stands in for the partition tables a phone's factory tools leave on each unit: writes a real
 * GPT into a BlockStore (protective MBR, primary header at LBA 1 and its entry array, 128 entries
 * unless told, backup array and header at the end, both CRC32s right) and lays the partitions out
 * one after another.
 */
package com.example.f64.box

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.CRC32

object GptWriter {
    val BASIC_DATA: UUID = UUID.fromString("ebd0a0a2-b9e5-4433-87c0-68b6b72699c7")
    val LINUX_DATA: UUID = UUID.fromString("0fc63daf-8483-4772-8e79-3d69d8477de4")
    val ANDROID_BOOT: UUID = UUID.fromString("20117f86-e985-4357-b9ee-374bc1d8487d")
    val ANDROID_MISC: UUID = UUID.fromString("82acc91f-357c-4a68-9c8f-c2b9f0d1c6c0")
    val ANDROID_VBMETA: UUID = UUID.fromString("4b7a15d6-322c-42ac-8110-88b7da0c5d77")

    private const val ENTRY_SIZE = 128

    /** One partition: size in bytes (0 = up to the last usable block), GPT attributes, initial bytes. */
    class Part(
        val name: String,
        val sizeBytes: Long,
        val type: UUID = BASIC_DATA,
        val attributes: Long = 0,
        val content: ByteArray? = null,
    )

    /** Writes the tables and each part's content; returns the first LBA of every part. */
    fun write(store: BlockStore, parts: List<Part>, diskName: String, entries: Int = 128): List<Long> {
        val bs = store.blockSize
        val arrayBlocks = entries * ENTRY_SIZE / bs
        val firstUsable = 2L + arrayBlocks
        val last = store.blockCount - 1
        val lastUsable = last - 1 - arrayBlocks
        val array = ByteBuffer.allocate(entries * ENTRY_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        var lba = firstUsable
        val starts = parts.mapIndexed { i, p ->
            val end = if (p.sizeBytes == 0L) lastUsable else lba + (p.sizeBytes + bs - 1) / bs - 1
            require(end <= lastUsable) { "${p.name} does not fit on $diskName" }
            array.position(i * ENTRY_SIZE)
            array.put(guid(p.type)).put(guid(UUID.nameUUIDFromBytes("$diskName/${p.name}".toByteArray())))
            array.putLong(lba).putLong(end).putLong(p.attributes)
            p.name.forEach { array.putChar(it) }
            p.content?.let { store.put(lba * bs, it) }
            lba.also { lba = end + 1 }
        }
        val arrayBytes = array.array()
        val arrayCrc = crc(arrayBytes)
        val disk = guid(UUID.nameUUIDFromBytes(diskName.toByteArray()))

        val mbr = ByteBuffer.allocate(bs).order(ByteOrder.LITTLE_ENDIAN)
        mbr.position(446)
        mbr.put(byteArrayOf(0, 0, 2, 0, 0xEE.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte()))
        mbr.putInt(1).putInt(minOf(last, 0xFFFFFFFFL).toInt())
        mbr.position(510)
        mbr.put(0x55).put(0xAA.toByte())
        store.write(0, mbr.array())

        store.write(1, header(bs, 1, last, firstUsable, lastUsable, disk, 2, entries, arrayCrc))
        store.write(2, arrayBytes)
        store.write(last - arrayBlocks, arrayBytes)
        store.write(last, header(bs, last, 1, firstUsable, lastUsable, disk, last - arrayBlocks, entries, arrayCrc))
        return starts
    }

    private fun header(bs: Int, my: Long, alt: Long, first: Long, lastUsable: Long, disk: ByteArray, entryLba: Long, entries: Int, arrayCrc: Long): ByteArray {
        val h = ByteBuffer.allocate(bs).order(ByteOrder.LITTLE_ENDIAN)
        h.put("EFI PART".toByteArray()).putInt(0x00010000).putInt(92).putInt(0).putInt(0)
        h.putLong(my).putLong(alt).putLong(first).putLong(lastUsable).put(disk)
        h.putLong(entryLba).putInt(entries).putInt(ENTRY_SIZE).putInt(arrayCrc.toInt())
        val b = h.array()
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).putInt(16, crc(b.copyOf(92)).toInt())
        return b
    }

    /** GUID in GPT's mixed-endian byte order (first three groups little-endian). */
    private fun guid(u: UUID): ByteArray {
        val be = ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()
        return byteArrayOf(be[3], be[2], be[1], be[0], be[5], be[4], be[7], be[6]) + be.copyOfRange(8, 16)
    }

    private fun crc(b: ByteArray): Long = CRC32().apply { update(b) }.value
}
