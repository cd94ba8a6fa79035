/*
 * Reads MBR and GPT structures from a raw disk image held in memory, and can rewrite A/B slot
 * pairs in place. parse finds the block size by looking for the GPT signature at LBA1, reads the
 * header and checks its CRC, then reads the entry array at partitionEntryLba times blockSize and
 * checks the array CRC only when the whole array is present. parseHeaderAt and parseBackup apply
 * the same header checks at a given offset or at the last block. swapSlotPairs changes the
 * caller's buffer and recomputes both CRCs afterwards. All field reads go through bounds-checked
 * little-endian helpers that return 0 or an empty string instead of throwing, and the object keeps
 * no mutable state.
 */
package com.example.f64

import java.util.zip.CRC32

/** GPT parser operating on an in-memory byte array. */
object GptParser {
    /**
     * The four 16-byte primary entries start here, so entry n begins at 446 + 16n.
     */
    const val MBR_PARTITION_TABLE_OFFSET = 446
    const val MBR_SIGNATURE_OFFSET = 510

    /**
     * The size check guarantees bytes 510 and 511 exist before they are compared with 0x55 and
     * 0xAA.
     */
    fun isMbrValid(d: ByteArray): Boolean =
        d.size > MBR_SIGNATURE_OFFSET + 1 && u8(d, MBR_SIGNATURE_OFFSET) == 0x55 && u8(d, MBR_SIGNATURE_OFFSET + 1) == 0xAA

    /**
     * Parse the [index]-th (0..3) MBR primary partition entry. Returns null if [d] is too
     * short or [index] is out of range.
     */
    fun parseMbrPartition(d: ByteArray, index: Int): MbrPartition? {
        if (index !in 0..3) return null
        // Example: index 2 gives 446 + 32 = 478, so the type byte is at 482, the first LBA at 486
        // and the sector count at 490.
        val off = MBR_PARTITION_TABLE_OFFSET + index * 16
        if (off + 16 > d.size) return null
        // Only the boot flag, the type byte and the two 32-bit fields are read; the remaining
        // bytes of the entry are skipped.
        return MbrPartition(
            index = index,
            bootFlag = u8(d, off),
            type = u8(d, off + 4),
            startLba = u32le(d, off + 8),
            sectorCount = u32le(d, off + 12)
        )
    }

    /** Parse partition 0 (the protective-MBR partition). */
    fun parseMbrPartition0(d: ByteArray): MbrPartition? = parseMbrPartition(d, 0)

    /**
     * The primary header sits at LBA1, so these are the byte offsets of LBA1 for 4096-byte and
     * 512-byte blocks.
     */
    const val GPT_HEADER_OFFSET_4096 = 0x1000
    const val GPT_HEADER_OFFSET_512 = 0x0200

    private val GPT_SIGNATURE = byteArrayOf(0x45, 0x46, 0x49, 0x20, 0x50, 0x41, 0x52, 0x54) // "EFI PART"

    /**
     * Detect the device's block (LBA) size. The primary header lives at LBA1, so LBA1's
     * byte offset equals the block size. Checks 0x1000 then 0x0200.
     * Returns 4096, 512, or 0 if no GPT header is found at either expected location.
     */
    fun detectBlockSize(d: ByteArray): Int = when {
        // The order matters: an image with the signature at both offsets is treated as having
        // 4096-byte blocks.
        hasGptSignature(d, GPT_HEADER_OFFSET_4096) -> 4096
        hasGptSignature(d, GPT_HEADER_OFFSET_512)  -> 512
        else -> 0
    }

    private fun hasGptSignature(d: ByteArray, offset: Int): Boolean {
        // Returns false instead of throwing when the 8 signature bytes would run past the end of
        // the buffer.
        if (offset + GPT_SIGNATURE.size > d.size) return false
        for (i in GPT_SIGNATURE.indices) {
            if (d[offset + i] != GPT_SIGNATURE[i]) return false
        }
        return true
    }

    // Sanity bounds.
    private const val MIN_HEADER_SIZE = 92
    /**
     * Entry sizes outside 128..4096 are replaced by 128 in parse, parseHeaderAt and parseBackup,
     * but they make swapSlotPairs fail.
     */
    private const val MIN_ENTRY_SIZE = 128
    private const val MAX_ENTRY_SIZE = 4096
    /**
     * This cap bounds both the array size and the parse loop; 4096 entries of 4096 bytes is 16
     * MiB, which keeps the later toInt conversions exact.
     */
    private const val MAX_ENTRY_COUNT = 4096

    /**
     * Returns a non-GPT result only when no signature is found or the entry count is out of range;
     * otherwise isGpt is true even when a CRC fails, so callers must check the CRC flags.
     */
    fun parse(d: ByteArray): GptResult {
        // The MBR is read first so that even a non-GPT result still reports it.
        val mbrValid = isMbrValid(d)
        val mbrPart0 = parseMbrPartition0(d)

        val blockSize = detectBlockSize(d)
        if (blockSize == 0) {
            return notGpt(mbrValid, mbrPart0, "No GPT header found at 0x1000 or 0x200")
        }

        val hdr = if (blockSize == 4096) GPT_HEADER_OFFSET_4096 else GPT_HEADER_OFFSET_512

        val revision = u32le(d, hdr + 8)
        // A stored size above Int.MAX_VALUE becomes negative here, fails the range check below,
        // and leaves the CRC marked invalid.
        val headerSize = u32le(d, hdr + 12).toInt()
        val headerCrc32 = u32le(d, hdr + 16)
        val myLba = u64le(d, hdr + 24)
        val alternateLba = u64le(d, hdr + 32)
        val firstUsableLba = u64le(d, hdr + 40)
        val lastUsableLba = u64le(d, hdr + 48)
        val diskGuid = guid(d, hdr + 56)
        val partitionEntryLba = u64le(d, hdr + 72)
        // A count above Int.MAX_VALUE turns negative and is rejected by the 1..4096 check.
        val entryCount = u32le(d, hdr + 80).toInt()
        var entrySize = u32le(d, hdr + 84).toInt()
        val entriesCrc32 = u32le(d, hdr + 88)

        // Header CRC32 (UEFI: zero the crc field, CRC over headerSize bytes).
        var crcValid = false
        var crcActual = 0L
        // The CRC is computed only when the header size is between 92 and the block size and fits
        // in the buffer; otherwise crcValid stays false and crcActual stays 0.
        if (headerSize in MIN_HEADER_SIZE..blockSize && hdr + headerSize <= d.size) {
            // A copy is used so that zeroing the stored CRC does not alter the caller's buffer.
            val copy = d.copyOfRange(hdr, hdr + headerSize)
            // Bytes 16 to 19 of the header hold the stored CRC, which must be zero while the CRC
            // is computed.
            for (i in 16..19) copy[i] = 0
            crcActual = crc32(copy, 0, headerSize)
            crcValid = crcActual == headerCrc32
        }

        if (entrySize !in MIN_ENTRY_SIZE..MAX_ENTRY_SIZE) entrySize = MIN_ENTRY_SIZE   // fallback guess
        // This error path discards the header fields and the CRC result computed above.
        if (entryCount !in 1..MAX_ENTRY_COUNT) {
            return notGpt(mbrValid, mbrPart0, "Invalid partition entry count ($entryCount)")
        }

        // The header records the substituted entry size when the fallback was applied, not the
        // value on disk.
        val headerInfo = GptHeader(
            revision, headerSize, headerCrc32, crcActual, crcValid,
            myLba, alternateLba, firstUsableLba, lastUsableLba, diskGuid,
            partitionEntryLba, entryCount, entrySize, entriesCrc32
        )

        // Partition entry array. (LBA-aware offsets so big-block devices parse too.)
        val blk = blockSize.toLong()
        // Example: with entry LBA 2 and 512-byte blocks the array starts at byte 1024; 128 entries
        // of 128 bytes take 16384 bytes, so captureEndByte is 17408 and captureBlocks is 34.
        val arrayOffset = partitionEntryLba * blk
        val arrayBytes = entryCount.toLong() * entrySize
        val captureEndByte = arrayOffset + arrayBytes
        val captureBlocks = ((captureEndByte + blk - 1) / blk).toInt()
        // Rejects offsets that cannot index a ByteArray before the value is narrowed to Int.
        if (arrayOffset < 0 || arrayOffset > Int.MAX_VALUE) {
            return notGpt(mbrValid, mbrPart0, "Invalid partition entry LBA ($partitionEntryLba)")
        }
        val aOff = arrayOffset.toInt()

        // Counts only whole entries after aOff; a partial trailing entry is not read.
        val maxReadable = when {
            aOff >= d.size -> 0
            else -> (d.size - aOff) / entrySize
        }
        val entriesRead = minOf(entryCount, maxOf(0, maxReadable))
        // Example: a 10240-byte buffer with aOff 1024 and 128-byte entries fits 72 entries, so 72
        // of 128 are read and the result is flagged truncated.
        val truncated = entriesRead < entryCount

        var crc2 = 0L
        var crc2Valid = false
        // The array CRC is checked only over the complete declared array; a truncated array leaves
        // crc2 at 0 and marks it invalid.
        if (!truncated && aOff + arrayBytes <= d.size) {
            crc2 = crc32(d, aOff, arrayBytes.toInt())
            crc2Valid = crc2 == entriesCrc32
        }

        val parts = ArrayList<GptPartition>(entriesRead)
        for (i in 0 until entriesRead) {
            val e = aOff + i * entrySize
            val typeGuid = guid(d, e)
            // An entry counts as unused when its 16-byte type GUID is all zero.
            val unused = isZero(d, e, 16)
            val first = u64le(d, e + 32)
            val last = u64le(d, e + 40)
            // The last LBA is inclusive. Example: first 2048 and last 4095 with 512-byte blocks
            // gives 2048 × 512 = 1048576 bytes. Unused entries and inverted ranges report 0.
            val sizeBytes = if (!unused && last >= first) (last - first + 1) * blk else 0L
            parts.add(
                GptPartition(
                    index = i,
                    used = !unused,
                    typeGuid = typeGuid,
                    uniqueGuid = guid(d, e + 16),
                    firstLba = first,
                    lastLba = last,
                    attributes = u64le(d, e + 48),
                    name = utf16le(d, e + 56, 72),
                    sizeBytes = sizeBytes
                )
            )
        }

        // totalCapturedBytes is the end of the entry array measured from the start of the image,
        // which is how much of the disk an image needs for a full parse.
        return GptResult(
            isGpt = true,
            blockSize = blockSize,
            mbrValid = mbrValid,
            mbrPartition0 = mbrPart0,
            header = headerInfo,
            partitions = parts,
            entriesCrc32Calculated = crc2,
            entriesCrcValid = crc2Valid,
            entriesParsed = entriesRead,
            truncated = truncated,
            requiredBytes = captureEndByte,
            requiredBlocks = captureBlocks,
            error = null
        )
    }

    /** Number of blocks the partition-entry array spans, for a given block size. */
    fun entryArrayBlocks(header: GptHeader, blockSize: Int): Int {
        if (blockSize <= 0) return 0
        val total = header.numberOfPartitionEntries.toLong() * header.sizeOfPartitionEntry
        val blk = blockSize.toLong()
        // Rounds up. Example: 128 entries of 128 bytes is 16384 bytes, which is 4 blocks of 4096
        // bytes or 32 blocks of 512 bytes.
        return ((total + blk - 1) / blk).toInt()
    }

    // ── GPT slot swap ────────────────────────────────────────────────────

    /**
     * Parse a GPT header at [offset] in [d], useful for both the primary and backup headers.
     * Does NOT do a full entry-array parse — just validates the signature and returns the header
     * fields. Returns null if the EFI PART signature is absent or the header is invalid.
     */
    fun parseHeaderAt(d: ByteArray, offset: Int, blockSize: Int): GptHeader? {
        // At least 92 bytes are required at the offset so that every fixed header field can be
        // read.
        if (offset < 0 || blockSize <= 0 || offset + MIN_HEADER_SIZE > d.size) return null
        if (!hasGptSignature(d, offset)) return null

        val headerSize = u32le(d, offset + 12).toInt()
        val headerCrc32 = u32le(d, offset + 16)
        val entryCount = u32le(d, offset + 80).toInt()
        val entrySize = u32le(d, offset + 84).toInt()

        var crcValid = false
        var crcActual = 0L
        // Uses the same CRC rule as parse: the CRC field is zeroed in a copy, and the CRC is taken
        // only when the header size is between 92 and the block size.
        if (headerSize in MIN_HEADER_SIZE..blockSize && offset + headerSize <= d.size) {
            val copy = d.copyOfRange(offset, offset + headerSize)
            for (i in 16..19) copy[i] = 0
            crcActual = crc32(copy, 0, headerSize)
            crcValid = crcActual == headerCrc32
        }

        val safeEntrySize = if (entrySize in MIN_ENTRY_SIZE..MAX_ENTRY_SIZE) entrySize else MIN_ENTRY_SIZE
        // Unlike parse, which returns an error result, this returns null when the entry count is
        // out of range.
        if (entryCount !in 1..MAX_ENTRY_COUNT) return null

        return GptHeader(
            revision = u32le(d, offset + 8),
            headerSize = headerSize,
            headerCrc32 = headerCrc32,
            headerCrc32Calculated = crcActual,
            headerCrcValid = crcValid,
            myLba = u64le(d, offset + 24),
            alternateLba = u64le(d, offset + 32),
            firstUsableLba = u64le(d, offset + 40),
            lastUsableLba = u64le(d, offset + 48),
            diskGuid = guid(d, offset + 56),
            partitionEntryLba = u64le(d, offset + 72),
            numberOfPartitionEntries = entryCount,
            sizeOfPartitionEntry = safeEntrySize,
            partitionEntryArrayCrc32 = u32le(d, offset + 88)
        )
    }

    /**
     * Parse the backup GPT header found in the last block of [d].
     */
    fun parseBackup(d: ByteArray, blockSize: Int): GptBackupResult {
        // Requires at least two blocks: the backup header block and at least one block in front of
        // it for the entry array.
        if (blockSize <= 0 || d.size < blockSize * 2) {
            return backupFail(false, "Backup buffer too small (${d.size} bytes)")
        }
        // Backup GPT lives at the last block.
        val backupOffset = d.size - blockSize
        // The backup header is expected to fill the final blockSize bytes of the buffer.
        if (!hasGptSignature(d, backupOffset)) {
            return backupFail(false, "No EFI PART signature in backup header")
        }

        val headerSize = u32le(d, backupOffset + 12).toInt()
        val headerCrc32 = u32le(d, backupOffset + 16)
        val entryCount = u32le(d, backupOffset + 80).toInt()
        val entrySize = u32le(d, backupOffset + 84).toInt()
        val entriesCrc32 = u32le(d, backupOffset + 88)

        var headerCrcValid = false
        var crcActual = 0L
        if (headerSize in MIN_HEADER_SIZE..blockSize && backupOffset + headerSize <= d.size) {
            val copy = d.copyOfRange(backupOffset, backupOffset + headerSize)
            for (i in 16..19) copy[i] = 0
            crcActual = crc32(copy, 0, headerSize)
            headerCrcValid = crcActual == headerCrc32
        }

        val safeEntrySize = if (entrySize in MIN_ENTRY_SIZE..MAX_ENTRY_SIZE) entrySize else MIN_ENTRY_SIZE
        // sigFound is true on this path because the signature was present.
        if (entryCount !in 1..MAX_ENTRY_COUNT) {
            return backupFail(true, "Invalid backup partition entry count ($entryCount)")
        }

        val hdr = GptHeader(
            revision = u32le(d, backupOffset + 8),
            headerSize = headerSize,
            headerCrc32 = headerCrc32,
            headerCrc32Calculated = crcActual,
            headerCrcValid = headerCrcValid,
            myLba = u64le(d, backupOffset + 24),
            alternateLba = u64le(d, backupOffset + 32),
            firstUsableLba = u64le(d, backupOffset + 40),
            lastUsableLba = u64le(d, backupOffset + 48),
            diskGuid = guid(d, backupOffset + 56),
            partitionEntryLba = u64le(d, backupOffset + 72),
            numberOfPartitionEntries = entryCount,
            sizeOfPartitionEntry = safeEntrySize,
            partitionEntryArrayCrc32 = entriesCrc32
        )

        // Entry-array CRC: the array is taken from the start of the buffer.
        val entryArrayBytes = entryCount.toLong() * safeEntrySize
        var entryCrcValid = false
        // The array CRC is tried only when the array fits before the backup header block and
        // within Int range; otherwise entryCrcValid stays false, which also makes the result
        // invalid.
        if (entryArrayBytes > 0 && entryArrayBytes <= backupOffset.toLong() && entryArrayBytes <= Int.MAX_VALUE) {
            entryCrcValid = crc32(d, 0, entryArrayBytes.toInt()) == entriesCrc32
        }

        // valid requires both CRCs to match, but the parsed header is returned either way.
        return GptBackupResult(
            valid = headerCrcValid && entryCrcValid,
            signatureFound = true,
            headerCrcValid = headerCrcValid,
            entriesCrcValid = entryCrcValid,
            header = hdr,
            error = null
        )
    }

    /**
     * Swap all `_a` / `_b` partition slot pairs in a GPT [buffer] and update the header CRCs.
     *
     * @param buffer        GPT buffer containing the header and the partition entry array
     * @param headerOffset  byte offset in [buffer] of the GPT header
     * @param entriesOffset byte offset in [buffer] of the partition entry array
     * @param blockSize     block size; upper bound for the header size
     * Returns the number of swapped pairs, 0 if none, or -1 if the header or buffer is invalid.
     *
     * Note: only the 16-byte partition type GUID and the 8-byte attributes field of
     * each `*_a`/`*_b` pair are swapped. LBA bounds, unique GUID and name stay in place.
     */
    fun swapSlotPairs(
        buffer: ByteArray,
        headerOffset: Int,
        entriesOffset: Int,
        blockSize: Int
    ): Int {
        if (headerOffset < 0 || headerOffset + MIN_HEADER_SIZE > buffer.size) return -1
        if (blockSize <= 0) return -1
        if (!hasGptSignature(buffer, headerOffset)) return -1

        val headerSize = u32le(buffer, headerOffset + 12).toInt()
        // Unlike the parsers, a bad header size or entry size fails with -1 here instead of
        // falling back, because the CRCs are rewritten over exactly these lengths.
        if (headerSize < MIN_HEADER_SIZE || headerSize > blockSize) return -1
        if (headerOffset + headerSize > buffer.size) return -1

        val entrySize = u32le(buffer, headerOffset + 84).toInt()
        val entryCount = u32le(buffer, headerOffset + 80).toInt()
        if (entrySize !in MIN_ENTRY_SIZE..MAX_ENTRY_SIZE) return -1
        if (entryCount !in 1..MAX_ENTRY_COUNT) return -1

        val arrayStart = entriesOffset
        val arrayBytes = entryCount.toLong() * entrySize
        // The whole declared array must lie inside the buffer, because every entry is scanned and
        // the array CRC covers all of it.
        if (arrayStart < 0 || arrayStart + arrayBytes > buffer.size) return -1

        // Collect entry indices by name.
        val nameToIndex = HashMap<String, Int>()
        for (i in 0 until entryCount) {
            val e = arrayStart + i * entrySize
            // Entries with an all-zero type GUID are treated as unused and never swapped.
            if (isZero(buffer, e, 16)) continue   // skip empty slots
            val name = utf16le(buffer, e + 56, 72)
            // If a name appears twice, the later index overwrites the earlier one, so only the
            // last entry with that name can be paired.
            if (name.isNotEmpty()) nameToIndex[name] = i
        }

        // Swap every pair name[_a] / name[_b].
        var swapped = 0
        // Only names ending in "_a" start a swap, so each pair is swapped once; since each pair is
        // distinct, HashMap iteration order does not change the result.
        for ((name, idx) in nameToIndex) {
            if (!name.endsWith("_a")) continue
            // Example: "boot_a" looks for its partner "boot_b".
            val partnerName = name.dropLast(2) + "_b"
            val partnerIdx = nameToIndex[partnerName] ?: continue

            val aOff = arrayStart + idx * entrySize
            val bOff = arrayStart + partnerIdx * entrySize

            // Swap 16-byte partition type GUID.
            for (k in 0 until 16) {
                val tmp = buffer[aOff + k]
                buffer[aOff + k] = buffer[bOff + k]
                buffer[bOff + k] = tmp
            }
            // Swap 8-byte attributes field.
            for (k in 0 until 8) {
                // The attributes field sits at entry offset 48.
                val tmp = buffer[aOff + 48 + k]
                buffer[aOff + 48 + k] = buffer[bOff + 48 + k]
                buffer[bOff + 48 + k] = tmp
            }
            swapped++
        }

        // An early return leaves the buffer and both CRCs untouched.
        if (swapped == 0) return 0

        // Update partition-entry-array CRC32 (offset 88, UEFI: CRC over the array).
        val newEntryCrc = crc32(buffer, entriesOffset, arrayBytes.toInt())
        // The array CRC must be written before the header CRC, because this field lies inside the
        // header bytes that the header CRC covers.
        putU32le(buffer, headerOffset + 88, newEntryCrc)

        // Update header CRC32 (offset 16; zero field first then CRC over headerSize bytes).
        putU32le(buffer, headerOffset + 16, 0)
        // The header CRC is computed over headerSize bytes with its own field zeroed, then stored
        // in that field.
        val headerCrc = crc32(buffer, headerOffset, headerSize)
        putU32le(buffer, headerOffset + 16, headerCrc)

        return swapped
    }

    /**
     * Writes the low 32 bits with the least significant byte first, and does nothing when the four
     * bytes would fall outside the buffer.
     */
    private fun putU32le(d: ByteArray, off: Int, value: Long) {
        if (off < 0 || off + 4 > d.size) return
        d[off] = (value and 0xFF).toByte()
        d[off + 1] = ((value shr 8) and 0xFF).toByte()
        d[off + 2] = ((value shr 16) and 0xFF).toByte()
        d[off + 3] = ((value shr 24) and 0xFF).toByte()
    }

    /**
     * The fields are, in order: valid, sigFound, both CRC flags false, no header, and the reason.
     */
    private fun backupFail(sigFound: Boolean, why: String): GptBackupResult =
        GptBackupResult(false, sigFound, false, false, null, why)

    /**
     * Gives every count, size and CRC a value of 0 so callers can rely on error alone.
     */
    private fun notGpt(mbrValid: Boolean, mbrPart0: MbrPartition?, why: String): GptResult =
        GptResult(
            isGpt = false, blockSize = 0, mbrValid = mbrValid, mbrPartition0 = mbrPart0,
            header = null, partitions = emptyList(), entriesCrc32Calculated = 0, entriesCrcValid = false,
            entriesParsed = 0, truncated = false, requiredBytes = 0, requiredBlocks = 0,
            error = why
        )

    // ── little-endian primitives ─────────────────────────────────────
    private fun u8(d: ByteArray, o: Int): Int =
        if (o in d.indices) d[o].toInt() and 0xFF else 0

    /**
     * Gives an unsigned value in a Long, from 0 to 2^32 − 1; bytes 01 02 03 04 read as 0x04030201.
     * Returns 0 when out of range.
     */
    private fun u32le(d: ByteArray, o: Int): Long {
        if (o < 0 || o + 4 > d.size) return 0
        var v = 0L
        for (i in 3 downTo 0) v = (v shl 8) or (d[o + i].toLong() and 0xFF)
        return v
    }

    /**
     * A value with the top bit set comes back as a negative Long.
     */
    private fun u64le(d: ByteArray, o: Int): Long {
        if (o < 0 || o + 8 > d.size) return 0
        var v = 0L
        for (i in 7 downTo 0) v = (v shl 8) or (d[o + i].toLong() and 0xFF)
        return v
    }

    /**
     * A range outside the buffer counts as all zero, so an entry past the end would read as
     * unused.
     */
    private fun isZero(d: ByteArray, o: Int, len: Int): Boolean {
        if (o < 0 || o + len > d.size) return true
        for (i in 0 until len) if (d[o + i].toInt() != 0) return false
        return true
    }

    /** GUID string in the canonical mixed-endian form (first 3 groups little-endian). */
    private fun guid(d: ByteArray, o: Int): String {
        // Example: bytes 00 through 0F format as 03020100-0504-0706-0809-0A0B0C0D0E0F.
        if (o < 0 || o + 16 > d.size) return ""
        val sb = StringBuilder(36)
        for (i in 3 downTo 0) sb.append(String.format("%02X", u8(d, o + i)))
        sb.append('-')
        for (i in 5 downTo 4) sb.append(String.format("%02X", u8(d, o + i)))
        sb.append('-')
        for (i in 7 downTo 6) sb.append(String.format("%02X", u8(d, o + i)))
        sb.append('-')
        for (i in 8..9) sb.append(String.format("%02X", u8(d, o + i)))
        sb.append('-')
        for (i in 10..15) sb.append(String.format("%02X", u8(d, o + i)))
        return sb.toString()
    }

    /**
     * Stops at the first NUL code unit or at the end of the span, ignores an odd trailing byte,
     * and trims surrounding whitespace from the result.
     */
    private fun utf16le(d: ByteArray, o: Int, maxBytes: Int): String {
        if (o < 0 || o >= d.size) return ""
        val end = minOf(o + maxBytes, d.size)
        val sb = StringBuilder()
        var i = o
        while (i + 1 < end) {
            val ch = ((d[i + 1].toInt() and 0xFF) shl 8) or (d[i].toInt() and 0xFF)
            if (ch == 0) break
            sb.append(ch.toChar())
            i += 2
        }
        return sb.toString().trim()
    }

    /** CRC-32 (IEEE 802.3 / zlib), matches UEFI GPT. Reflected, poly 0xEDB88320. */
    private fun crc32(d: ByteArray, offset: Int, length: Int): Long {
        // Returns 0 for an empty or out-of-range span, so a caller comparing against a stored CRC
        // of 0 would see a match.
        if (offset < 0 || length <= 0 || offset + length > d.size) return 0
        val crc = CRC32()
        crc.update(d, offset, length)
        return crc.value
    }
}
