/*
 * VbMetaParser on vbmeta images built here: a 256-byte AVB0 header, an authentication block, then the auxiliary
 * block whose descriptors hold a hash descriptor and property descriptors.
 */
package com.example.f64

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Plain JUnit tests of VbMetaParser on vbmeta images assembled in memory by vbmeta().
 */
class VbMetaParserTest {
    /**
     * Writes the value as an 8-byte big-endian field, the width of every descriptor header field
     * here.
     */
    private fun ByteArrayOutputStream.u64(v: Int) = write(ByteArray(8).also { it.putBe(0, v.toLong(), 8) })

    /** Descriptors start at 256 + [auth] + [descOffset]; each body is padded to 8 bytes. */
    private fun vbmeta(props: List<Pair<String, String>>, auth: Int = 64, descOffset: Int = 16): ByteArray {
        val desc = ByteArrayOutputStream()
        // Tag 2 with a 24-byte body of zeros; only the property descriptors after it matter to the
        // parser.
        desc.u64(2); desc.u64(24); desc.write(ByteArray(24)) // a hash descriptor, skipped
        for ((k, v) in props) {
            // Two 8-byte length fields, then key, NUL, value and NUL; for example, key "a" and
            // value "b" give 20 bytes, padded to 24.
            val body = 16 + k.length + 1 + v.length + 1
            val padded = (body + 7) / 8 * 8
            desc.u64(0); desc.u64(padded); desc.u64(k.length); desc.u64(v.length)
            // padded - body + 1 bytes: the +1 would restore the value's NUL, but body already
            // counted it, so each property ends one byte beyond padded.
            desc.write(k.toByteArray()); desc.write(0); desc.write(v.toByteArray()); desc.write(ByteArray(padded - body + 1))
        }
        val d = desc.toByteArray()
        val img = ByteArray(256 + auth + descOffset + d.size)
        "AVB0".toByteArray().copyInto(img)
        // Header fields: the authentication block size at 12, the auxiliary block size at 20, and
        // the descriptor offset and size within the auxiliary block at 96 and 104.
        img.putBe(12, auth.toLong(), 8); img.putBe(20, (descOffset + d.size).toLong(), 8)
        img.putBe(96, descOffset.toLong(), 8); img.putBe(104, d.size.toLong(), 8)
        d.copyInto(img, 256 + auth + descOffset)
        return img
    }

    private val fingerprint = "vendor/device/device:14/AP1A.240505.004/1:user/release-keys"
    private val props = listOf(
        "com.android.build.vendor.os_version" to "13",
        "com.android.build.system.os_version" to "14",
        "com.android.build.system.security_patch" to "2024-05-05",
        "com.android.build.system.fingerprint" to fingerprint,
    )

    @Test
    fun keepsTheThreeSystemProperties() {
        // Only the system os_version, fingerprint and security patch are kept; the vendor
        // os_version "13" is ignored.
        assertEquals(VbMetaProperties("14", fingerprint, "2024-05-05"), VbMetaParser.parse(vbmeta(props)))
    }

    @Test
    fun missingMagicOrTruncatedImageGivesNull() {
        // Changing byte 3 turns the magic "AVB0" into "AVB1".
        assertNull(VbMetaParser.parse(vbmeta(props).also { it[3] = '1'.code.toByte() }))
        // Cuts the image 24 bytes into the first property, after the 336-byte lead-in and the
        // 40-byte hash descriptor, so that property's lengths and text are missing.
        assertNull(VbMetaParser.parse(vbmeta(props).copyOf(256 + 64 + 16 + 40 + 24)))
    }

    @Test
    fun osVersionTextAddsKnownCodenamesOnly() {
        // A version with a known codename gets it appended; 17 gets only "Android 17".
        assertEquals("14.0 - Android 14.0 (Upside Down Cake)", VbMetaParser.osVersionText("14.0"))
        assertEquals("17 - Android 17", VbMetaParser.osVersionText("17"))
    }
}
