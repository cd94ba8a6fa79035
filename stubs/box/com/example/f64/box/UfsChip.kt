/*
 * Stands in for a UFS 3.1 chip: its descriptors, strings, flags and attributes laid out the way
 * UfsParser and UfsRawDump read an IDENTIFY dump (device 0x100, configuration 0x200, RPMB unit
 * 0x600, interconnect 0x700, strings 0x800 + 0x100 each, geometry 0xD00, power 0xE00, health 0xF00,
 * units 0x1000 + 0x80 each, flag IDN n at byte n, attributes as 8-byte big-endian slots from
 * 0x2000, highest HS and PWM gear at 0x2807 and 0x2809), and four LUNs of 4096-byte blocks with
 * GPTs: 0 data, 1 and 2 the boot LUs, 4 the A/B partitions. slots = "qti" marks boot_a/boot_b
 * with QTI attribute bits, "misc" keeps the slot in misc's bootloader control block instead.
 */
package com.example.f64.box

import com.example.f64.box.GptWriter.Part
import java.nio.ByteBuffer

class UfsChip(slots: String) : Chip {
    override val kind = 1
    override val socket = "UFS153"

    private val luns = linkedMapOf(
        0 to BlockStore(4096, 16384), 1 to BlockStore(4096, 2048),
        2 to BlockStore(4096, 2048), 4 to BlockStore(4096, 16384),
    )
    private val attrs = LongArray(32)
    private val flags = BooleanArray(32)

    init {
        mapOf(0 to 1L, 2 to 0x11L, 7 to 8L, 8 to 8L, 10 to 1L, 12 to 2L, 0x17 to 0x10L, 0x18 to 0x2DL,
            0x19 to 0x5AL, 0x1A to 0x14L, 0x1D to 0x0AL, 0x1E to 0x01L, 0x1F to 0x2000L)
            .forEach { (i, v) -> attrs[i] = v }
        flags[4] = true   // fBackgroundOpsEn
        val qti = slots != "misc"
        GptWriter.write(luns[0]!!, listOf(
            Part("ssd", 8192, content = AndroidImages.text("ssd")),
            Part("persist", 4L shl 20, GptWriter.LINUX_DATA, content = AndroidImages.text("persist")),
            Part("userdata", 0, GptWriter.LINUX_DATA, content = AndroidImages.text("userdata")),
        ), "ufs-lun0")
        for ((lun, s) in listOf(1 to "a", 2 to "b")) GptWriter.write(luns[lun]!!, listOf(
            Part("xbl_$s", 3L shl 20, content = AndroidImages.text("xbl_$s")),
            Part("xbl_config_$s", 1L shl 20, content = AndroidImages.text("xbl_config_$s")),
        ), "ufs-lun$lun")
        GptWriter.write(luns[4]!!, AndroidImages.abParts(qti), "ufs-lun4")
    }

    override fun unit(n: Int) = luns[n]

    override fun attribute(idn: Int) = attrs.getOrElse(idn) { 0 }
    override fun flag(idn: Int) = flags.getOrElse(idn) { false }

    override fun writeAttribute(idn: Int, value: Long): Boolean {
        val ok = when (idn) {
            0 -> value in 0..2                        // bBootLunEn
            3 -> value in 0..15                       // bActiveICCLevel
            10 -> value in 0..3                       // bRefClkFreq
            11 -> value in 0..1 && attrs[11] == 0L    // bConfigDescrLock, write once
            4, 7, 8, 12, 13, 0x15, 0x16 -> true
            15 -> return true                         // dSecondsPassed: write only
            else -> false                             // unknown or read only
        }
        if (ok) attrs[idn] = value
        return ok
    }

    override fun writeFlag(idn: Int, set: Boolean): Boolean {
        if (idn !in 1..22) return false
        flags[idn] = set
        return true
    }

    override fun identify(): ByteArray {
        val d = ByteBuffer.allocate(0x2810)
        for (i in 1..31) if (flags[i]) d.put(i, 1)
        // Device descriptor
        d.position(0x100)
        d.put(bytes(0x59, 0x00, 0, 0, 0, 0, luns.size, 4, 1, 0, 1, 0x7F, 0, 1, 0x14, 0))
        d.putShort(0x0310).putShort(0x0524)                     // wSpecVersion 3.1, May 2024
        d.put(bytes(0, 1, 3, 2)).putShort(0x01CE)                // string indexes, wManufacturerID
        d.put(bytes(0x16, 0x1A, 2)).putShort(0).put(bytes(0x01, 0x0A, 32)).putShort(0)
        d.put(32).putInt(0).put(0).put(4)                        // bNumSecureWPArea .. iProductRevisionLevel
        d.position(0x14F); d.putInt(0x10F)                       // FFU, PSA, life span, refresh, WriteBooster
        d.position(0x153); d.put(bytes(1, 1)).putInt(16)         // WriteBooster: shared, 16 units
        // Configuration descriptor: header 0x16 bytes, then 8 unit entries of 0x1A bytes
        d.position(0x200)
        d.put(bytes(0x16 + 8 * 0x1A, 0x01, 0, 1, 0, 1, 0x7F, 0, 0)).putShort(0)
        d.put(bytes(0, 0, 0, 0, 0, 1, 1)).putInt(16)
        for ((n, s) in luns) {
            d.position(0x216 + n * 0x1A)
            d.put(bytes(1, bootLun(n), 0, 0)).putInt(s.blockCount.toInt() / 1024).put(bytes(0, 12, 2))
        }
        // RPMB unit descriptor: 16 MiB of 256-byte blocks
        d.position(0x600)
        d.put(bytes(0x23, 0x02, 0xC4, 1, 0, 0, 0, 0, 0x0F, 0, 8)).putLong(0x10000).put(bytes(0x80, 0, 0, 0, 0)).putLong(0x10000)
        d.position(0x700); d.put(bytes(0x06, 0x04, 0x01, 0x80, 0x04, 0x10))
        listOf("ACME", "AC31U256G-S", "0000", "4D3C2B1A0F9E", "0100").forEachIndexed { i, s ->
            d.position(0x800 + i * 0x100)
            d.put((2 + 2 * s.length).toByte()).put(0x05)
            s.forEach { d.putChar(it) }
        }
        // Geometry: 256 MiB raw in 512-byte units, 4 MiB segments, one segment per allocation unit
        d.position(0xD00)
        d.put(bytes(0x57, 0x07, 0, 0)).putLong(256L shl 11).put(1).putInt(8192)
        d.put(bytes(1, 8, 8, 8, 8, 8, 0x40, 0, 0, 5, 0, 0, 0x07)).putShort(0x801F.toShort())
        d.position(0xD4F); d.putInt(64).put(bytes(1, 3, 1, 3))
        // Power parameters: 16 ICC levels per supply, in mA
        d.position(0xE00); d.put(bytes(0x62, 0x08))
        for (supply in 0..2) for (lvl in 0..15) d.putShort((0x8000 + 100 + 25 * lvl - 20 * supply).toShort())
        // Device health: bPreEOLInfo normal, both life time estimates 0-10 %
        d.position(0xF00); d.put(bytes(0x2D, 0x09, 1, 1, 1))
        // Unit descriptors
        for ((n, s) in luns) {
            d.position(0x1000 + n * 0x80)
            d.put(bytes(0x2D, 0x02, n, 1, bootLun(n), 0, 0, 0, 0, 0, 12)).putLong(s.blockCount)
            d.putInt(0x100).put(2).putLong(s.blockCount)
        }
        for (i in 0 until 32) d.putLong(0x2000 + i * 8, attrs[i])
        d.put(0x2807, 4).put(0x2809, 4)                          // HS-G4, PWM-G4
        return d.array()
    }

    /** bBootLunID: LUN 1 is Boot LU A, LUN 2 Boot LU B. */
    private fun bootLun(n: Int) = if (n == 1 || n == 2) n else 0

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
}
