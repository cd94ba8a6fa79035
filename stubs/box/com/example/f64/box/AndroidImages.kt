/*
 * Stands in for what Android's build leaves in a phone's partitions, as far as the app reads it:
 * a vbmeta image (AVB0 header with property descriptors for os_version, security_patch and
 * fingerprint), misc with the A/B bootloader control block at 0x800, the start of a boot image,
 * and a few bytes of text for data partitions.
 */
package com.example.f64.box

import com.example.f64.box.GptWriter.Part
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

object AndroidImages {
    const val OS_VERSION = "14"
    const val SECURITY_PATCH = "2024-05-05"
    const val FINGERPRINT = "acme/sample_phone/sample:14/UP1A.231005.007/2405051200:user/release-keys"

    /** QTI A/B flag byte (GPT attribute bits 48..55): priority 3, active, successful / priority 1. */
    const val QTI_ACTIVE = 0x47L shl 48
    const val QTI_INACTIVE = 0x01L shl 48

    /** An unsigned vbmeta image: 256-byte header, no authentication block, descriptors in the aux block. */
    fun vbmeta(): ByteArray {
        val props = listOf(
            "com.android.build.system.os_version" to OS_VERSION,
            "com.android.build.system.security_patch" to SECURITY_PATCH,
            "com.android.build.system.fingerprint" to FINGERPRINT,
        )
        val desc = ByteBuffer.allocate(4096)
        for ((k, v) in props) {
            val body = 16 + k.length + 1 + v.length + 1
            val padded = (body + 7) / 8 * 8
            desc.putLong(0).putLong(padded.toLong()).putLong(k.length.toLong()).putLong(v.length.toLong())
            desc.put(k.toByteArray()).put(0).put(v.toByteArray()).put(0)
            desc.position(desc.position() + padded - body)
        }
        val descSize = desc.position()
        val auxSize = (descSize + 63) / 64 * 64
        val h = ByteBuffer.allocate(256 + auxSize)
        h.put("AVB0".toByteArray()).putInt(1).putInt(0)
        h.putLong(0).putLong(auxSize.toLong()).putInt(0)           // auth size, aux size, algorithm NONE
        h.position(96)
        h.putLong(0).putLong(descSize.toLong())                   // descriptors offset and size in aux
        h.position(128)
        h.put("avbtool 1.3.0".toByteArray())
        h.position(256)
        h.put(desc.array(), 0, descSize)
        return h.array()
    }

    /** misc with a bootloader control block (magic "BCAB", 2 slots) where slot [active] has priority 15. */
    fun misc(active: Int): ByteArray {
        val m = ByteArray(0x1000)
        val b = ByteBuffer.wrap(m, 0x800, 32).order(ByteOrder.LITTLE_ENDIAN)
        b.put(byteArrayOf('_'.code.toByte(), ('a' + active).code.toByte(), 0, 0))
        b.putInt(0x42414342).put(1).put(2).put(0).put(0)        // magic, version, nb_slot 2
        for (s in 0..1) b.put((0x80 or if (s == active) 15 else 14).toByte()).put(0)   // successful + priority
        val crc = CRC32().apply { update(m, 0x800, 28) }.value
        ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN).putInt(0x800 + 28, crc.toInt())
        return m
    }

    /** The first bytes of a boot image (header v4 magic and version). */
    fun boot(name: String): ByteArray =
        ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN).put("ANDROID!".toByteArray())
            .putInt(0x01000000).putInt(0x00400000).putInt(0x4000).putInt(0).putInt(4)
            .put("$name cmdline".toByteArray()).array()

    /** Some readable bytes for a data partition. */
    fun text(name: String): ByteArray = "$name: sample contents written by the stand-in box\n".repeat(8).toByteArray()

    /** boot, misc and vbmeta of both slots; with qti the slot is in boot_a/boot_b's attributes, else in misc. */
    fun abParts(qti: Boolean) = listOf(
        Part("boot_a", 8L shl 20, GptWriter.ANDROID_BOOT, if (qti) QTI_ACTIVE else 0, boot("boot_a")),
        Part("boot_b", 8L shl 20, GptWriter.ANDROID_BOOT, if (qti) QTI_INACTIVE else 0, boot("boot_b")),
        Part("misc", 1L shl 20, GptWriter.ANDROID_MISC, content = if (qti) null else misc(0)),
        Part("vbmeta_a", 64L shl 10, GptWriter.ANDROID_VBMETA, content = vbmeta()),
        Part("vbmeta_b", 64L shl 10, GptWriter.ANDROID_VBMETA, content = vbmeta()),
    )
}
