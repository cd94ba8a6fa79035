/*
 * Lz4Min raw-block round trips: repetitive data with long literal runs and long overlapping matches, random data
 * (stored as literals only), and the size checks of compressOrNull and decompressToSize.
 */
package com.example.f64

import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Lz4MinTest {
    /** 400 random bytes, 1000 zeros, the same 400 bytes again, then 200 numbered text lines. */
    private val repetitive: ByteArray = run {
        val r = Random(1).nextBytes(400)
        r + ByteArray(1000) + r + (0 until 200).joinToString("") { "row ${it % 17}: value=${it * 7}\n" }.toByteArray()
    }

    @Test
    fun repetitiveDataCompressesAndRoundTrips() {
        val c = Lz4Min.compressOrNull(repetitive)!!
        assertTrue(c.size < repetitive.size / 2)
        assertArrayEquals(repetitive, Lz4Min.decompressToSize(c, repetitive.size))
    }

    @Test
    fun randomDataRoundTripsAsLiteralsButIsNotWorthCompressing() {
        val src = Random(7).nextBytes(5000)
        assertNull(Lz4Min.compressOrNull(src))
        val buf = ByteArray(src.size + 64)
        val n = Lz4Min.compress(src, src.size, buf, buf.size)
        assertTrue(n > src.size)
        assertArrayEquals(src, Lz4Min.decompressToSize(buf.copyOf(n), src.size))
    }

    @Test
    fun decompressToSizeRejectsAnyOtherSize() {
        val c = Lz4Min.compressOrNull(repetitive)!!
        assertNull(Lz4Min.decompressToSize(c, repetitive.size - 1))
        assertNull(Lz4Min.decompressToSize(c, repetitive.size + 1))
    }
}
