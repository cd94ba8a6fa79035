/*
 * Encodes and decodes raw LZ4 blocks with no size header, so the caller must keep the uncompressed
 * length. compress scans the input with a 4096-entry hash table of recent positions and emits
 * sequences of token, literal run, 16-bit offset and match length, ending with a literals-only
 * sequence. decompress walks those sequences, copying literals and replaying matches from output
 * it has already written. compressOrNull keeps only output strictly shorter than the input, and
 * decompressToSize treats any length other than the expected one as failure.
 */
package com.example.f64

/**
 * Minimal, allocation-light **raw LZ4 block** codec.
 */
object Lz4Min {
    private const val MIN_MATCH = 4
    /**
     * The last 5 bytes are always literals, and no match may start within the last 12 bytes; these
     * limits bound the scan loop and the match extension.
     */
    private const val LAST_LITERALS = 5
    private const val MF_LIMIT = 12
    private const val HASH_BITS = 12
    private const val HASH_SIZE = 1 shl HASH_BITS
    private const val HASH_EMPTY = -1

    private fun read32LE(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xff) or
            ((b[i + 1].toInt() and 0xff) shl 8) or
            ((b[i + 2].toInt() and 0xff) shl 16) or
            ((b[i + 3].toInt() and 0xff) shl 24)

    /** One-pass LZ4 block compression. Returns the compressed length, or 0 if it does not fit. */
    fun compress(src: ByteArray, srcLen: Int, dst: ByteArray, dstCap: Int): Int {
        if (srcLen <= 0 || srcLen > 65535) return 0
        if (dstCap <= 0) return 0
        val table = IntArray(HASH_SIZE) { HASH_EMPTY }
        var ip = 0
        var anchor = 0
        var op = 0

        while (ip + MF_LIMIT <= srcLen) {
            val v = read32LE(src, ip)
            // Multiplies the 4 bytes and keeps the top 12 bits, which gives a table index in
            // 0..4095.
            val h = ((v * -1640531535) ushr (32 - HASH_BITS))
            val ref0 = table[h]
            // Each slot keeps only the newest position, so the old candidate is replaced even when
            // it fails to match.
            table[h] = ip
            var off = if (ref0 == HASH_EMPTY) 0 else ip - ref0
            // A candidate counts only if its slot was filled, the distance fits the 16-bit offset,
            // and the 4 bytes really agree, because different words can share a hash.
            if (off <= 0 || off >= 65536 || read32LE(src, ref0) != v) {
                ip++
                continue
            }
            var ml = MIN_MATCH
            val maxLen = srcLen - LAST_LITERALS
            while (ip + ml < maxLen && src[ip + ml] == src[ref0 + ml]) ml++

            var L = ip - anchor
            var a = ml - MIN_MATCH
            // Counts the extension bytes for both lengths: a nibble of 15 spills into one byte
            // plus one more for each further 255. For example, L = 270 needs 2 bytes, 255 then 0.
            var extra =
                (if (L >= 15) 1 + (L - 15) / 255 else 0) +
                    (if (a >= 15) 1 + (ml - 19) / 255 else 0)
            // Checks room for the token, literals, offset and extensions before writing anything,
            // so every write stays within dstCap.
            if (op + 1 + L + 2 + extra > dstCap) return 0

            val tok0 = op++
            var t = ((if (L >= 15) 15 else L) shl 4) or (if (a >= 15) 15 else a)
            dst[tok0] = t.toByte()
            if (L >= 15) {
                var e = L - 15
                while (e >= 255) {
                    dst[op++] = 255.toByte()
                    e -= 255
                }
                dst[op++] = e.toByte()
            }
            System.arraycopy(src, anchor, dst, op, L)
            op += L
            // The offset is stored little-endian in two bytes.
            dst[op++] = (off and 0xff).toByte()
            dst[op++] = ((off ushr 8) and 0xff).toByte()
            if (a >= 15) {
                a -= 15
                while (a >= 255) {
                    dst[op++] = 255.toByte()
                    a -= 255
                }
                dst[op++] = a.toByte()
            }
            // Bytes inside a match are skipped without being hashed.
            ip += ml
            anchor = ip
        }

        // Everything after the last match becomes a final sequence with a zero match nibble and no
        // offset.
        val last = srcLen - anchor
        val exLast = if (last >= 15) 1 + (last - 15) / 255 else 0
        if (op + 1 + exLast + last > dstCap) return 0
        val tok1 = op++
        dst[tok1] = (((if (last >= 15) 15 else last) shl 4)).toByte()
        if (last >= 15) {
            var e = last - 15
            while (e >= 255) {
                dst[op++] = 255.toByte()
                e -= 255
            }
            dst[op++] = e.toByte()
        }
        System.arraycopy(src, anchor, dst, op, last)
        op += last
        return op
    }

    fun compressOrNull(src: ByteArray): ByteArray? {
        if (src.isEmpty()) return null
        // A capacity one byte below the input size makes compress return 0 unless it actually
        // saves space.
        val cap = src.size - 1
        val buf = ByteArray(src.size)
        val n = compress(src, src.size, buf, cap)
        if (n <= 0) return null
        return buf.copyOf(n)
    }

    /** Returns the decoded length, or -1 on malformed input or overflow. */
    fun decompress(src: ByteArray, srcLen: Int, dst: ByteArray, dstCap: Int): Int {
        if (srcLen <= 0 || dstCap < 0) return -1
        var i = 0
        var d = 0
        while (i < srcLen) {
            val token = src[i++].toInt() and 0xff
            // The high nibble is the literal count and the low nibble is the match length minus 4.
            var lit = token ushr 4
            if (lit == 0xf) {
                while (true) {
                    if (i >= srcLen) return -1
                    val s = src[i++].toInt() and 0xff
                    lit += s
                    // Caps the accumulated length so long runs of 255 bytes cannot overflow the
                    // Int counters.
                    if (lit > 1048575) return -1
                    if (s != 255) break
                }
            }
            if (lit > 0) {
                if (i + lit > srcLen) return -1
                if (d + lit > dstCap) return -1
                System.arraycopy(src, i, dst, d, lit)
                i += lit
                d += lit
            }
            // Input that ends right after literals is the final sequence, which carries no offset.
            if (i == srcLen) break
            if (i + 2 > srcLen) return -1
            val off = (src[i].toInt() and 0xff) or ((src[i + 1].toInt() and 0xff) shl 8)
            i += 2
            // An offset of 0, or one reaching before the start of the output, is rejected.
            if (off == 0) return -1
            if (d < off) return -1
            var ml = token and 0xf
            if (ml == 0xf) {
                while (true) {
                    if (i >= srcLen) return -1
                    val s = src[i++].toInt() and 0xff
                    ml += s
                    if (ml > 1048575) return -1
                    if (s != 255) break
                }
            }
            ml += MIN_MATCH
            if (d + ml > dstCap) return -1
            val src0 = d - off
            // Copies forward one byte at a time so overlapping matches work: off = 1 with ml = 6
            // repeats the previous byte six times.
            for (k in 0 until ml) {
                dst[d + k] = dst[src0 + k]
            }
            d += ml
        }
        return d
    }

    fun decompressToSize(src: ByteArray, rawSize: Int): ByteArray? {
        // rawSize must not be negative, because creating a ByteArray with a negative size throws.
        val out = ByteArray(rawSize)
        val n = decompress(src, src.size, out, rawSize)
        if (n != rawSize) return null
        return out
    }
}
