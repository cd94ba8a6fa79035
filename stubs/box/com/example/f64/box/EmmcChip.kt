/*
 * Stands in for an eMMC 5.1 chip: CID, CSD and EXT_CSD as IDENTIFY returns them (16 + 16 + 512
 * bytes), 512-byte blocks in four hardware partitions addressed by their PARTITION_ACCESS value
 * (0 user, 1 boot1, 2 boot2, 3 RPMB) and a GPT with the A/B partitions in the 64 MiB user area,
 * its entry array 256 entries long as some factory layouts make it.
 * slots as in UfsChip.
 */
package com.example.f64.box

import com.example.f64.box.GptWriter.Part

class EmmcChip(slots: String) : Chip {
    override val kind = 2
    override val socket = "BGA153-eMMC"

    private val bootMult = 32      // boot1/boot2: 32 x 128 KiB
    private val rpmbMult = 32      // RPMB: 32 x 128 KiB
    private val units = mapOf(
        0 to BlockStore(512, 131072), 1 to BlockStore(512, bootMult * 256L),
        2 to BlockStore(512, bootMult * 256L), 3 to BlockStore(512, rpmbMult * 256L),
    )

    init {
        val qti = slots != "misc"
        GptWriter.write(units[0]!!, AndroidImages.abParts(qti) + listOf(
            Part("persist", 4L shl 20, GptWriter.LINUX_DATA, content = AndroidImages.text("persist")),
            Part("userdata", 0, GptWriter.LINUX_DATA, content = AndroidImages.text("userdata")),
        ), "emmc-user", entries = 256)
        units[1]!!.put(0, AndroidImages.text("sbl1"))
        units[2]!!.put(0, AndroidImages.text("sbl1 backup"))
    }

    override fun unit(n: Int) = units[n]

    override fun identify(): ByteArray {
        // CID: MID, BGA, OID, PNM "AC64GE", PRV 1.0, PSN, May 2024 (year - 2013), CRC7
        val cid = withCrc(bytes(0x15, 0x01, 0x00) + "AC64GE".toByteArray() + bytes(0x10, 0x1A, 0x2B, 0x3C, 0x4D, 0x5B))
        // CSD: structure 3, spec 4, 26 MHz, READ_BL_LEN 9, C_SIZE 255, C_SIZE_MULT 7 (64 MiB), CRC7
        val csd = withCrc(bytes(0xD0, 0x27, 0x01, 0x32, 0x0F, 0x59, 0x00, 0x3F, 0xFF, 0xFF, 0xFF, 0xEF, 0x8A, 0x40, 0x00))
        val ext = ByteArray(512)
        fun set(i: Int, vararg v: Int) = v.forEachIndexed { k, b -> ext[i + k] = b.toByte() }
        set(160, 7); set(168, rpmbMult); set(175, 1); set(177, 0); set(179, 0x08); set(183, 2); set(185, 1)
        set(192, 8); set(194, 2); set(196, 0x57); set(221, 0x10); set(224, 1); set(226, bootMult); set(228, 7)
        val sectors = units[0]!!.blockCount.toInt()
        set(212, sectors and 0xFF, (sectors shr 8) and 0xFF, (sectors shr 16) and 0xFF, sectors ushr 24)
        set(231, 0x55); set(254, *"01000000".map { it.code }.toIntArray()); set(267, 1, 1, 1); set(504, 1)
        return cid + csd + ext
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Appends the CRC7 byte (x^7 + x^3 + 1, end bit set) to the 15 register bytes. */
    private fun withCrc(b: ByteArray): ByteArray {
        var crc = 0
        for (byte in b) for (bit in 7 downTo 0) {
            val inBit = (byte.toInt() shr bit) and 1
            val top = (crc shr 6) and 1
            crc = (crc shl 1) and 0x7F
            if ((inBit xor top) == 1) crc = crc xor 0x09
        }
        return b + ((crc shl 1) or 1).toByte()
    }
}
