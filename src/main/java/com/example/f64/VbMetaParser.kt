/*
 * Reads a vbmeta image's fixed header to find the property descriptor region, then walks the
 * descriptors in that region and keeps the values of three build property keys. Every size and
 * offset comes from big-endian 64-bit fields read by readUint64, which returns -1 for reads past
 * the array end. The negative checks therefore reject both truncated input and fields with the top
 * bit set. osVersionText only formats a version string, adding a name from a fixed table.
 */
package com.example.f64

/**
 * Parses a vbmeta image and extracts the os_version, security_patch and
 * fingerprint properties from its property descriptors.
 */
object VbMetaParser {

    private const val HEADER_SIZE = 256

    // Descriptor property keys
    private const val KEY_OS_VERSION = "com.android.build.system.os_version"
    private const val KEY_SECURITY_PATCH = "com.android.build.system.security_patch"
    private const val KEY_FINGERPRINT = "com.android.build.system.fingerprint"
    private const val TAG_PROPERTY = 0L

    // Upper bounds on descriptor and field sizes.
    private const val MAX_DESCRIPTOR_BYTES = 1_048_576L
    private const val MAX_FIELD_BYTES = 4096L

    /**
     * Parse a vbmeta partition image. Returns null if the header is invalid
     * or no displayable fields were found.
     */
    fun parse(d: ByteArray): VbMetaProperties? {
        if (d.size < HEADER_SIZE) return null
        if (!(d[0] == 'A'.toByte() && d[1] == 'V'.toByte() &&
              d[2] == 'B'.toByte() && d[3] == '0'.toByte())) return null

        val auxBlockSize = readUint64(d, 12)
        val propDescOffset = readUint64(d, 96)
        val propDescSize = readUint64(d, 104)

        // A region size of zero leaves nothing to scan, so it is treated as invalid and returns
        // null.
        if (auxBlockSize < 0L || propDescOffset < 0L || propDescSize <= 0L) return null
        if (propDescSize > MAX_DESCRIPTOR_BYTES) return null

        // Descriptor starts at HEADER_SIZE + auxBlockSize + propDescOffset
        val base = HEADER_SIZE.toLong() + auxBlockSize + propDescOffset
        if (base < 0L || base > Int.MAX_VALUE.toLong()) return null

        var pos = base.toInt()
        // The scan end is clipped to the array length, so a region that claims more bytes than
        // were received is read only as far as the data goes.
        val dataLimit = if (base + propDescSize < d.size.toLong()) {
            (base + propDescSize).toInt()
        } else {
            d.size
        }
        // Truncated image — descriptor starts beyond the bytes received.
        if (pos >= d.size) return null

        var osVersion: String? = null
        var fingerprint: String? = null
        var securityPatch: String? = null

        // Each descriptor begins with an 8-byte tag and an 8-byte body length. A property
        // descriptor's body holds an 8-byte key size, an 8-byte value size, the key, one separator
        // byte and then the value.
        while (pos + 16 <= dataLimit) {
            val tag = readUint64(d, pos)
            val numBytesFollowing = readUint64(d, pos + 8)
            if (numBytesFollowing < 0L || numBytesFollowing > MAX_DESCRIPTOR_BYTES) break
            val nextPos = pos + 16 + numBytesFollowing
            if (nextPos <= pos) break

            if (tag == TAG_PROPERTY && pos + 32 <= dataLimit) {
                val keySize = readUint64(d, pos + 16)
                val valSize = readUint64(d, pos + 24)
                // Malformed property descriptors are skipped, not fatal
                if (keySize in 1..MAX_FIELD_BYTES && valSize in 0..MAX_FIELD_BYTES &&
                    pos + 32 + keySize + 1 + valSize <= dataLimit
                ) {
                    val key = String(d, pos + 32, keySize.toInt(), Charsets.UTF_8)
                    val value = String(d, pos + 32 + keySize.toInt() + 1, valSize.toInt(), Charsets.UTF_8)

                    when (key) {
                        KEY_OS_VERSION -> osVersion = value
                        KEY_FINGERPRINT -> fingerprint = value
                        KEY_SECURITY_PATCH -> securityPatch = value
                    }
                }
            }

            var next = nextPos
            // Descriptors are 8-byte aligned: a nextPos of 53 has remainder 5, so 3 is added to
            // reach 56.
            if (next % 8L != 0L) next += 8L - (next % 8L)
            if (next > Int.MAX_VALUE.toLong()) break
            pos = next.toInt()
        }

        val props = VbMetaProperties(osVersion, fingerprint, securityPatch)
        // A key that appears more than once keeps the last value seen.
        return if (props.isEmpty()) null else props
    }

    /**
     * Format an os_version string, appending the Android codename when its
     * major version is known.
     */
    fun osVersionText(version: String): String {
        // "14.0" gives the major "14" and the text "14.0 - Android 14.0 (Upside Down Cake)"; a
        // major version not in the table gets no parenthesised name.
        val major = version.substringBefore('.').trim()
        val codename = CODE_NAMES[major]
        return if (codename != null) {
            "$version - Android $version ($codename)"
        } else {
            "$version - Android $version"
        }
    }

    private val CODE_NAMES = mapOf(
        "4" to "KitKat",
        "5" to "Lollipop",
        "6" to "Marshmallow",
        "7" to "Nougat",
        "8" to "Oreo",
        "9" to "Pie",
        "10" to "Quince Tart",
        "11" to "Red Velvet Cake",
        "12" to "Snow Cone",
        "13" to "Tiramisu",
        "14" to "Upside Down Cake",
        "15" to "Vanilla Ice Cream",
        "16" to "Baklava"
    )

    private fun readUint64(d: ByteArray, a: Int): Long {
        if (a < 0 || a + 8 > d.size) return -1L
        var v = 0L
        for (i in 0 until 8) {
            // Each byte is masked to 0..255 before shifting in, so the result is a big-endian
            // value that is negative whenever the first byte's high bit is set.
            v = (v shl 8) or (d[a + i].toLong() and 0xFF)
        }
        return v
    }
}
