/*
 * Builders shared by the parser tests: little/big-endian writers, CRC32, a GPT disk image with a protective MBR,
 * primary and backup headers and entry arrays sealed with real CRC32s, and a UFS dump in the layout that UfsParser
 * and UfsRawDump read (device descriptor at 0x100, configuration 0x200, RPMB 0x600, strings 0x800.., geometry 0xD00,
 * health 0xF00, units 0x1000 + i * 0x80, attributes 0x2000 + idn * 8).
 */
package com.example.f64

import java.util.zip.CRC32

fun crc32Of(d: ByteArray, off: Int = 0, len: Int = d.size - off): Long = CRC32().apply { update(d, off, len) }.value

fun ByteArray.putLe(off: Int, v: Long, n: Int) { for (i in 0 until n) this[off + i] = (v ushr (8 * i)).toByte() }

fun ByteArray.putBe(off: Int, v: Long, n: Int) { for (i in 0 until n) this[off + i] = (v ushr (8 * (n - 1 - i))).toByte() }

/** One GPT entry; [type] fills the 16-byte type GUID, so 0 leaves the entry unused. */
class Part(val name: String, val type: Int, val first: Long, val last: Long, val attrs: Long = 0)

const val GPT_ENTRIES = 128
const val GPT_ARRAY_BYTES = GPT_ENTRIES * 128

/** A [blocks]-block GPT image: MBR, header at LBA1, array at LBA2, backup array and header at the end. */
fun gptImage(bs: Int, parts: List<Part>, blocks: Long = 2L * (2 + GPT_ARRAY_BYTES / bs) + 4): ByteArray {
    val arrBlocks = GPT_ARRAY_BYTES / bs
    val last = blocks - 1
    val img = ByteArray((blocks * bs).toInt())
    img[446 + 4] = 0xEE.toByte(); img.putLe(446 + 8, 1, 4); img.putLe(446 + 12, last, 4)
    img[510] = 0x55; img[511] = 0xAA.toByte()
    val arr = ByteArray(GPT_ARRAY_BYTES)
    parts.forEachIndexed { i, p ->
        val e = i * 128
        arr.fill(p.type.toByte(), e, e + 16); arr[e + 16] = (i + 1).toByte()
        arr.putLe(e + 32, p.first, 8); arr.putLe(e + 40, p.last, 8); arr.putLe(e + 48, p.attrs, 8)
        p.name.toByteArray(Charsets.UTF_16LE).copyInto(arr, e + 56)
    }
    arr.copyInto(img, 2 * bs)
    arr.copyInto(img, ((last - arrBlocks) * bs).toInt())
    val crc = crc32Of(arr)
    gptHeader(img, bs, 1, last, 2, crc, last - arrBlocks - 1, arrBlocks)
    gptHeader(img, (last * bs).toInt(), last, 1, last - arrBlocks, crc, last - arrBlocks - 1, arrBlocks)
    return img
}

private fun gptHeader(img: ByteArray, h: Int, my: Long, alt: Long, entLba: Long, arrCrc: Long, lastUsable: Long, arrBlocks: Int) {
    "EFI PART".toByteArray().copyInto(img, h)
    img.putLe(h + 8, 0x10000, 4); img.putLe(h + 12, 92, 4)
    img.putLe(h + 24, my, 8); img.putLe(h + 32, alt, 8)
    img.putLe(h + 40, 2L + arrBlocks, 8); img.putLe(h + 48, lastUsable, 8)
    for (i in 0 until 16) img[h + 56 + i] = i.toByte()
    img.putLe(h + 72, entLba, 8); img.putLe(h + 80, GPT_ENTRIES.toLong(), 4); img.putLe(h + 84, 128, 4)
    img.putLe(h + 88, arrCrc, 4)
    img.putLe(h + 16, crc32Of(img, h, 92), 4)
}

private fun ufsString(d: ByteArray, base: Int, body: ByteArray) {
    d[base] = (body.size + 2).toByte(); d[base + 1] = 5; body.copyInto(d, base + 2)
}

/**
 * A UFS 3.1 dump: two configured units (1000 + 200 of 2000 allocation units of 4 MiB), unit descriptors for LU0
 * (boot, 4 KiB x 1,024,000 blocks) and LU2 (HPB, physical size differing from logical), LU1 with bLUEnable 0,
 * a 4 MiB RPMB unit, shared WriteBooster of 50 units, locked configuration, health with bPreEOLInfo 1,
 * life time A 2 and B 10, gears HS-G4 / PWM-G4.
 */
fun ufsDump(): ByteArray {
    val d = ByteArray(0x2810)
    d[0x100] = 0x59; d.putBe(0x110, 0x0310, 2); d.putBe(0x112, 0x1123, 2); d.putBe(0x118, 0x0198, 2)
    d[0x11A] = 0x16; d[0x11B] = 0x1A; d.putBe(0x14F, 0x101, 4)
    d[0x200] = (0x16 + 2 * 0x1A).toByte(); d[0x211] = 1; d.putBe(0x212, 50, 4)
    d.putBe(0x216 + 4, 1000, 4); d.putBe(0x230 + 4, 200, 4)
    d[0x600] = 0x23; d[0x603] = 1; d[0x60A] = 8; d.putBe(0x60B, 16384, 8)
    d[0x700] = 6
    ufsString(d, 0x800, "KIOXIA".toByteArray(Charsets.UTF_16BE))
    ufsString(d, 0x900, "THGJFMT2E46BATV".toByteArray(Charsets.UTF_16BE))
    ufsString(d, 0xB00, byteArrayOf(0x12, 0x34, 0xAB.toByte()))
    ufsString(d, 0xC00, "0100".toByteArray(Charsets.UTF_16BE))
    d[0xD00] = 0x57; d.putBe(0xD04, 2000L * 8192, 8); d.putBe(0xD0D, 8192, 4); d[0xD11] = 1
    d[0xE00] = 0x62
    d[0xF00] = 0x2D; d[0xF02] = 1; d[0xF03] = 2; d[0xF04] = 10
    for ((lun, enable, phys) in listOf(Triple(0, 1, 1_024_000L), Triple(1, 0, 0L), Triple(2, 2, 1024L))) {
        val u = 0x1000 + lun * 0x80
        d[u] = 0x2D; d[u + 3] = enable.toByte(); d[u + 4] = if (lun == 0) 1 else 0; d[u + 0xA] = 12
        d.putBe(u + 0xB, if (lun == 2) 2048 else 1_024_000, 8); d.putBe(u + 0x18, phys, 8)
    }
    d.putBe(0x2000, 1, 8); d.putBe(0x2000 + 0xB * 8, 1, 8); d.putBe(0x2000 + 3 * 8, 0x0103, 8)
    d[0x2807] = 4; d[0x2809] = 4
    return d
}
