/*
 * Decodes one raw UFS dump, held in a single byte array and read at fixed offsets, into a
 * UfsDeviceInfo, then renders that record as report lines. Every read goes through u8 or its wider
 * big-endian forms, and these return 0 for any offset outside the array. A short or partly blank
 * dump therefore yields zeros and empty strings instead of exceptions. parseUfsDeviceInfo must run
 * first, because each build…Lines function only reads the record it returns and appends UfsLogLine
 * entries carrying a fixed numeric tag per line kind. buildAllUfsLogLines joins the
 * identification, partition and health sections in that order.
 */
package com.example.f64

object UfsParser {

    private const val DEV_DESC  = 0x100
    private const val STR_BASE  = 0x800
    private const val STR_STRIDE= 0x100
    private const val GEAR_HS   = 0x2807
    private const val GEAR_PWM  = 0x2809
    private const val ATTR_BASE   = 0x2000

    private const val UFS_2_0 = 0x0200
    private const val UFS_2_1 = 0x0210
    private const val UFS_3_0 = 0x0300
    private const val UFS_3_1 = 0x0310
    private const val UFS_4_0 = 0x0400

    /**
     * Offsets outside the array, negative ones included, read as 0, so none of the readers below
     * need their own bounds checks.
     */
    private fun u8(d: ByteArray, a: Int): Int = if (a in d.indices) d[a].toInt() and 0xFF else 0
    private fun u16be(d: ByteArray, a: Int): Int = u8(d, a) shl 8 or u8(d, a + 1)
    /**
     * Shifts four bytes in, most significant first, into a Long, so values above 0x7FFFFFFF stay
     * positive; e.g. bytes 00 00 10 00 give 4096.
     */
    private fun u32be(d: ByteArray, a: Int): Long {
        var v = 0L
        for (i in 0..3) v = (v shl 8) or u8(d, a + i).toLong()
        return v
    }
    /**
     * Eight bytes, most significant first; a set top bit makes the Long negative, and the LUN loop
     * treats such a block count the same as zero.
     */
    private fun u64be(d: ByteArray, a: Int): Long {
        var v = 0L
        for (i in 0..7) v = (v shl 8) or u8(d, a + i).toLong()
        return v
    }
    /**
     * Each attribute occupies an 8-byte big-endian slot counted from ATTR_BASE, so idn 0xB is read
     * at 0x2000 + 11 × 8 = 0x2058.
     */
    private fun attr(d: ByteArray, idn: Int): Long = u64be(d, ATTR_BASE + idn * 8)
    /**
     * Keeps only the lowest 8 bits of the 64-bit slot, e.g. a slot holding 0x0103 gives 3.
     */
    fun attributeLowByte(d: ByteArray, idn: Int): Int = (attr(d, idn) and 0xFFL).toInt()

    /** Names of descriptors whose length byte is zero in the dump. */
    fun missingDescriptors(d: ByteArray): List<String> {
        // Each check tests only the single byte at its offset; the result keeps the order of the
        // checks below and is empty when every tested byte is nonzero.
        val missing = mutableListOf<String>()
        fun check(name: String, offset: Int) { if (u8(d, offset) == 0) missing.add(name) }
        check("Configuration", 0x200)
        check("RPMB Unit", 0x600)
        check("Interconnect", 0x700)
        check("Geometry", 0xD00)
        check("Power Parameters", 0xE00)
        check("Device Health", 0xF00)
        return missing
    }

    fun decodeDescriptorBody(body: ByteArray): String {
        if (body.isEmpty()) return ""
        // The body is taken as UTF-16BE only when its length is even and every 2-byte unit before
        // the first 00 00 pair has a zero high byte; any other shape, an odd length included,
        // falls back to hex.
        val looksUtf16 = if (body.size % 2 == 0) {
            var ok = true
            var i = 0
            while (i + 1 < body.size) {
                val hi = body[i].toInt() and 0xFF
                val lo = body[i + 1].toInt() and 0xFF
                if (hi == 0 && lo == 0) break
                if (hi != 0) { ok = false; break }
                i += 2
            }
            ok
        } else false
        // Example: 00 41 00 42 00 00 decodes to "AB" once trailing NULs and whitespace are
        // trimmed, while 41 42 becomes "4142".
        return if (looksUtf16) String(body, Charsets.UTF_16BE).trimEnd('\u0000').trim()
        else body.joinToString("") { "%02X".format(it.toInt() and 0xFF) }
    }
    private fun decodeString(d: ByteArray, base: Int): String {
        // Needs the length byte plus at least one more byte. The length counts the two header
        // bytes, so the body runs from base+2 to base+length, clipped to the dump size. Lengths of
        // 2 or less give "".
        if (base + 1 >= d.size) return ""
        val descLen = u8(d, base); if (descLen <= 2) return ""
        val end = minOf(base + descLen, d.size); if (end <= base + 2) return ""
        return decodeDescriptorBody(d.copyOfRange(base + 2, end))
    }

    private fun specToPublicationNumber(spec: Int, deviceDescLen: Int): String {
        // Major comes from the high byte and minor from bits 4-7; a nonzero low nibble is appended
        // without a dot, so 0x0310 gives "3.1" and 0x0211 gives "2.11".
        val major = (spec shr 8) and 0xFF; val minor = (spec shr 4) and 0x0F; val sub = spec and 0x0F
        var v = "$major.$minor"; if (sub != 0) v += sub
        // The lookup must match the whole version string, so any unlisted value gets no suffix;
        // for "1.0" the device descriptor length byte picks between two suffixes.
        val annex = when (v) {
            "1.0" -> if (deviceDescLen == 0x13) " (JESD220 February 2011)" else " (JESD220A June 2012)"
            "1.1" -> " (JESD220A June 2012)"; "2.0" -> " (JESD220B September 2013)"
            "2.1" -> " (JESD220C March 2016)"; "2.2" -> " (JESD220C-2.2 August 2020)"
            "3.0" -> " (JESD220D January 2018)"; "3.1" -> " (JESD220E January 2020)"
            "4.0" -> " (JESD220F August 2022)"; "4.1" -> " (JESD220G December 2024)"
            "5.0" -> " (JESD220H February 2026)"; else -> ""
        }
        return v + annex
    }

    /**
     * Only the low five bits count, so a month written plainly (0x0B) or as BCD digits (0x11) both
     * give "November"; 0, 13-15 and 0x13 upward give "".
     */
    private fun byteToMonth(b: Int): String = when (b and 0x1F) {
        1 -> "January"; 2 -> "February"; 3 -> "March"; 4 -> "April"
        5 -> "May"; 6 -> "June"; 7 -> "July"; 8 -> "August"
        9 -> "September"; 10 -> "October"; 11 -> "November"; 12 -> "December"
        0x10 -> "October"; 0x11 -> "November"; 0x12 -> "December"; else -> ""
    }

    /**
     * Returns the label of the first listed part-number substring found inside pn, so list order
     * decides if several match; an empty or unmatched name gives "".
     */
    private fun kioxiaGen(pn: String): String {
        if (pn.isEmpty()) return ""
        val v = listOf("THGJFJT0E25BAIP" to "(Gen11)","THGJFJT1E45BATP" to "(Gen11)","THGJFJT2T85BAT0" to "(Gen11)",
            "THGJFLT1E45BATP" to "(Gen12)","THGJFLT2E46BATP" to "(Gen12)","THGJFLT3E86BATU" to "(Gen12)",
            "THGJFMT1E45BATV" to "(Gen13)","THGJFMT2E46BATV" to "(Gen13)","THGJFMT3E86BATZ" to "(Gen13)",
            "THGJFRT1E45BATV" to "(Gen14)","THGJFRT2E48BATV" to "(Gen14)","THGJFRT3E88BATW" to "(Gen14)")
        for ((m, g) in v) if (pn.contains(m)) return g
        return ""
    }

    /**
     * Maps a bit position in the 32-bit extended-features value to its label. buildUfsFeatureLines
     * walks this list in order, so bits above 20 are never printed. Bits 7, 11 and 17 are the same
     * ones parseUfsDeviceInfo tests for HPB, zoned units and FBO.
     */
    private val extFeatureNames = listOf(
        0 to "Field Firmware Update (FFU)",
        1 to "Production State Awareness (PSA)",
        2 to "Device Life Span",
        3 to "Refresh Operation",
        4 to "High Temperature Operation",
        5 to "Low Temperature Operation",
        6 to "Extended Temperature",
        7 to "Host Performance Booster (HPB)",
        8 to "WriteBooster",
        9 to "Performance Throttling",
        10 to "Advanced RPMB",
        11 to "Zoned Logical Units",
        12 to "Device Level Exception Warning",
        13 to "Host Initiated Defragmentation (HID)",
        14 to "Barrier",
        15 to "Clear Error History",
        16 to "EXT_IID",
        17 to "File Based Optimization (FBO)",
        18 to "Fast Recovery Mode",
        19 to "RPMB Authenticated Vendor Command",
        20 to "SWR Processing Coordination"
    )

    /**
     * Reads every field straight from fixed dump offsets. Because reads past the end return 0,
     * optional fields are also gated on a descriptor length byte, the cfgOffset threshold or a
     * feature bit, and stay 0 when the gate fails.
     */
    fun parseUfsDeviceInfo(d: ByteArray): UfsDeviceInfo {
        val deviceDescLen = u8(d, DEV_DESC)
        val specVersion = u16be(d, 0x110)
        val manufactureDate = u16be(d, 0x112)
        val manufactureId = u16be(d, 0x118)
        val iManufacturerName = u8(d, 0x114); val iProductName = u8(d, 0x115)
        val iSerialNumber = u8(d, 0x116); val iOemID = u8(d, 0x117)
        val iProductRevisionLevel = u8(d, 0x12A)
        val mfrName = decodeString(d, STR_BASE)
        val productName = decodeString(d, STR_BASE + STR_STRIDE)
        val oemId = decodeString(d, STR_BASE + 2 * STR_STRIDE)
        val serialNumber = decodeString(d, STR_BASE + 3 * STR_STRIDE)
        val productRevision = decodeString(d, STR_BASE + 4 * STR_STRIDE)
        val maxHsGear = u8(d, GEAR_HS)
        val maxPwmGear = u8(d, GEAR_PWM)
        // The month comes from the high byte, and the low byte is printed as two hex digits after
        // "20", so BCD-coded year digits read out directly as decimal.
        val monthLabel = byteToMonth((manufactureDate shr 8) and 0xFF)
        val yearHex = "%02X".format(manufactureDate and 0xFF)
        val manufactureDateText = "$monthLabel 20$yearHex"
        val specVersionText = specToPublicationNumber(specVersion, deviceDescLen)
        val rawAvail = u64be(d, 0xD04)
        val segSize = u32be(d, 0xD0D)
        val allocUnits = u8(d, 0xD11).toLong()
        val totalAllocBytes = segSize * allocUnits
        // Available capacity is divided by segSize × allocUnits when that product is positive; if
        // either factor is 0, the raw 64-bit value is kept as is.
        val displayAvail = if (totalAllocBytes > 0) rawAvail / totalAllocBytes else rawAvail
        // Bytes per allocation unit: e.g. segSize 8192 with allocUnits 1 gives 8192 × 512 × 1 =
        // 4,194,304 bytes.
        val allocUnitBytes = segSize * 512L * allocUnits
        val wbBufferType = u8(d, 0x211); val wbSharedAllocUnits = u32be(d, 0x212)
        val cfgOffset = u8(d, 0x11A); val cfgStride = u8(d, 0x11B)
        val cfgDescLen = u8(d, 0x200)
        // Counts the unit records in the configuration block: length 230, offset 22 and stride 26
        // give 208 / 26 = 8. A zero stride gives 0, and clamping to 0..32 keeps a length smaller
        // than the offset from going negative.
        val totalLu = if (cfgStride > 0) ((cfgDescLen - cfgOffset) / cfgStride).coerceIn(0, 32) else 0
        var provisioned = displayAvail
        // Record i starts at 0x200 + cfgOffset + i × cfgStride; provisioned starts at displayAvail
        // and subtracts the 32-bit value 4 bytes into each record, so it can drop below zero.
        for (i in 0 until totalLu) { val lo = cfgOffset + i * cfgStride; provisioned -= u32be(d, 0x200 + lo + 4) }
        val bBootLunEn = attr(d, 0)
        val configDescrLock = attr(d, 0xB).toInt()
        val luList = mutableListOf<UfsLun>()
        // Each of the 32 unit records is 0x80 bytes long, starting at 0x1000. A record is skipped
        // when its enable byte is 0 or its 64-bit block count is 0 or negative, so luList keeps
        // ascending index order with gaps.
        for (lun in 0 until 32) {
            val unitDesc = 0x1000 + lun * 0x80
            val bLUEnable = u8(d, unitDesc + 0x3)
            val numBlocks = u64be(d, unitDesc + 0xB)
            if (numBlocks <= 0L || bLUEnable == 0) continue
            val blockShift = u8(d, unitDesc + 0xA)
            val bBootLunID = u8(d, unitDesc + 0x4)
            val phyMemResourceCount = u64be(d, unitDesc + 0x18)
            val provType = u8(d, unitDesc + 0x17)
            val lunDescLen = u8(d, unitDesc)
            // blockShift is an exponent: 12 gives 4096-byte blocks, so 1,000,000 blocks yield
            // 4,096,000,000 logical bytes; the physical size multiplies the 64-bit value at +0x18
            // by the same block size.
            val blockSize = 1L shl blockShift
            val logicalLunSize = blockSize * numBlocks
            val physicalLunSize = phyMemResourceCount * blockSize
            val bootEnabled = (bBootLunEn != 0L && bBootLunEn == bBootLunID.toLong())
            val hpbEnabled = (bLUEnable == 0x2)
            val capacityAdjusted = (logicalLunSize != physicalLunSize)
            val zoned = (provType == 0x10)
            // Each optional field is read only when the record's own length byte reaches past it;
            // otherwise it stays 0.
            val maxActiveRegions = if (lunDescLen > 0x24) u16be(d, unitDesc + 0x23) else 0
            val pinnedStartIdx = if (lunDescLen > 0x26) u16be(d, unitDesc + 0x25) else 0
            val pinnedRegions = if (lunDescLen > 0x28) u16be(d, unitDesc + 0x27) else 0
            val eraseBlockSize = if (lunDescLen > 0x16) u32be(d, unitDesc + 0x13) else 0L
            luList.add(UfsLun(lun, logicalLunSize, physicalLunSize, bootEnabled,
                hpbEnabled, capacityAdjusted, zoned,
                maxActiveRegions, pinnedStartIdx, pinnedRegions,
                blockSize, numBlocks, eraseBlockSize, provType))
        }
        val rpmbEnabled = u8(d, 0x603)
        // Size is 2 raised to the byte at 0x60A, times the 64-bit count at 0x60B, and 0 whenever
        // the enable byte is 0.
        val rpmbSize = if (rpmbEnabled != 0) (1L shl u8(d, 0x60A)) * u64be(d, 0x60B) else 0L
        var wbBufLuNum = -1; var wbBufSizeBytes = 0L
        var wbSharedSizeBytes = 0L
        // WriteBooster sizing runs only when cfgOffset is at least 0x16. Type 1 uses the shared
        // allocation-unit count; any other type searches for a dedicated buffer.
        if (cfgOffset >= 0x16) {
            if (wbBufferType == 1) {
                if (wbSharedAllocUnits > 0) wbSharedSizeBytes = wbSharedAllocUnits * allocUnitBytes
            } else {
                // The first record with a nonzero enable byte, a length byte above 0x2C and a
                // nonzero count at +0x29 wins and ends the search; if none matches, wbBufLuNum
                // stays -1 and the size stays 0.
                for (lun in 0 until 32) {
                    val unitDesc = 0x1000 + lun * 0x80
                    if (u8(d, unitDesc + 0x3) == 0) continue
                    if (u8(d, unitDesc) <= 0x2C) continue
                    val dedicatedAU = u32be(d, unitDesc + 0x29)
                    if (dedicatedAU > 0) {
                        wbBufLuNum = lun; wbBufSizeBytes = dedicatedAU * allocUnitBytes
                        break
                    }
                }
            }
        }
        val healthDescLen = u8(d, 0xF00)
        val bPreEOLInfo = u8(d, 0xF02)
        val bDeviceLifeTimeEstA = u8(d, 0xF03)
        val bDeviceLifeTimeEstB = u8(d, 0xF04)
        val vendorPropInfoTlc = if (healthDescLen > 0x24) u8(d, 0xF24) else 0

        // Health counts as present only when the spec value is at least UFS_2_1 and the health
        // length byte is nonzero; otherwise buildUfsHealthLines emits nothing.
        val healthDescPresent = (specVersion >= UFS_2_1 && healthDescLen > 0)

        val dynCapResourcePolicy = u8(d, 0xD18)

        // Extended UFS features bitmask from the device descriptor
        val extendedFeatures = if (cfgOffset >= 0x16) u32be(d, 0x14F) else 0L

        // FBO
        val bFboSupport = if (cfgOffset >= 0x16) ((extendedFeatures shr 17) and 0x01L) == 1L else false

        // Zoned storage fields from the geometry descriptor
        val geoDescLen = u8(d, 0x0D00)
        // Bit 11 of the same mask marks zoned support; each geometry field below is read only when
        // the geometry length byte reaches past it.
        val bZonedEnabled = if (cfgOffset >= 0x16) ((extendedFeatures shr 11) and 0x01L) == 1L else false
        val dMaxZonedLuCount = if (geoDescLen > 0x57) u8(d, 0xD57) else 0
        val zoneAllocationUnitBytes = if (geoDescLen > 0x5F) u64be(d, 0xD58) else 0L
        val zoneSizeBytes = if (geoDescLen > 0x67) u64be(d, 0xD60) else 0L

        // HPB
        val hpbSupported = if (cfgOffset >= 0x16) ((extendedFeatures shr 7) and 0x01L) == 1L else false
        // Version, control mode and the geometry HPB fields are read only when bit 7 of the
        // extended-features mask is set; otherwise all of them stay 0.
        val hpbVersionRaw = if (hpbSupported) u16be(d, 0x140) else 0
        val hpbControlMode = if (hpbSupported) u8(d, 0x142) else 0
        // Sizes are 512 shifted left by an exponent byte: 3 gives 4096 bytes and 0 gives 512.
        val hpbRegionSizeBytes = if (hpbSupported && geoDescLen > 0x48) 512L shl u8(d, 0xD48) else 0L
        val bHPBNumberLU = if (hpbSupported && geoDescLen > 0x49) u8(d, 0xD49) else 0
        val hpbSubRegionSizeBytes = if (hpbSupported && geoDescLen > 0x4A) 512L shl u8(d, 0xD4A) else 0L
        val wHPBMaxActiveRegions = if (hpbSupported && geoDescLen > 0x4C) u16be(d, 0xD4B) else 0

        // Unified Memory
        val umSupported = ((u8(d, 0x104) shr 2) and 0x01) == 1  // bit 2 of device descriptor byte 0x04
        // Both fields also require the device descriptor length byte to reach past them.
        val umUmfsCPortConfigEn = if (umSupported && deviceDescLen > 0x30) u8(d, 0x130) else 0
        val umMinAreaBytes = if (umSupported && deviceDescLen > 0x34) u32be(d, 0x131) else 0L

        val kioxiaGeneration = kioxiaGen(productName)
        val hpbVersion = hpbVersionText(hpbVersionRaw)

        // Arguments are positional, so their order must match the UfsDeviceInfo constructor
        // exactly.
        return UfsDeviceInfo(
            deviceDescLen, specVersion, manufactureDate, manufactureId,
            iManufacturerName, iProductName, iSerialNumber, iOemID, iProductRevisionLevel,
            mfrName, productName, oemId, serialNumber, productRevision,
            maxHsGear, maxPwmGear,
            specVersionText, manufactureDateText, kioxiaGeneration,
            displayAvail, provisioned, allocUnitBytes,
            luList, rpmbSize, wbSharedSizeBytes,
            wbBufLuNum, wbBufSizeBytes, configDescrLock,
            dynCapResourcePolicy,
            bPreEOLInfo, bDeviceLifeTimeEstA, bDeviceLifeTimeEstB, vendorPropInfoTlc,
            healthDescPresent,
            extendedFeatures,
            bFboSupport,
            bZonedEnabled, dMaxZonedLuCount, zoneSizeBytes, zoneAllocationUnitBytes,
            hpbSupported, hpbVersion, hpbControlMode, hpbRegionSizeBytes, hpbSubRegionSizeBytes, bHPBNumberLU, wHPBMaxActiveRegions,
            umSupported, umUmfsCPortConfigEn, umMinAreaBytes
        )
    }

    /**
     * Starts with a blank separator, then the supported gear lists, the identification line and
     * the spec version text.
     */
    fun buildUfsLogLines(info: UfsDeviceInfo): List<UfsLogLine> =
        mutableListOf(UfsLogLine("", 0)).apply {
            add(UfsLogLine("UFS Supported Interface:", 11))
            // The range 1..maxHsGear is empty when the gear byte is 0, leaving only the label; a
            // value of 3 gives "HS Gear: HS-G1 HS-G2 HS-G3".
            val hsGear = StringBuilder("HS Gear:").apply { for (g in 1..info.maxHsGear) append(" HS-G").append(g) }.toString()
            add(UfsLogLine(hsGear, 18))
            val pwmGear = StringBuilder("PWM Gear:").apply { for (g in 1..info.maxPwmGear) append(" PWM-G").append(g) }.toString()
            add(UfsLogLine(pwmGear, 18))
            add(UfsLogLine("", 0))
            add(UfsLogLine("UFS Identification:", 11))
            val ufsIdLine = "${info.manufacturerName} ${info.productName} " +
                "(${info.manufactureDateText}) rev. ${info.productRevision} sn. 0x${info.serialNumber}"
            add(UfsLogLine(ufsIdLine, 2))
            val specStr = info.specVersionText
            add(UfsLogLine("Universal Flash Storage Version: $specStr", 10))
        }

    private fun grouped(n: Long): String {
        // Strips any sign, then puts a comma before each group of three digits counted from the
        // right: 1234567 gives "1,234,567" and -1000 gives "-1,000".
        var v = n.toString()
        val sb = StringBuilder()
        val negative = v.startsWith("-")
        if (negative) v = v.substring(1)
        for (i in v.indices) {
            if (i > 0 && (v.length - i) % 3 == 0) sb.append(',')
            sb.append(v[i])
        }
        return if (negative) "-$sb" else sb.toString()
    }
    /**
     * String.format uses the default locale here, so the decimal separator follows the device
     * locale.
     */
    private fun twoDp(v: Double) = "%.2f".format(v)

    /** Capacity strings: "... (X.XX GB Physical)" */
    private fun capacityStr(logical: Long, physical: Long): String {
        // The unit is chosen from the logical size while the number shown is computed from the
        // physical size; below 1 MiB no unit part is printed.
        val gb = 1024.0 * 1024 * 1024
        val mb = 1024.0 * 1024
        return when {
            logical >= gb -> "${grouped(logical)} Bytes (${twoDp(physical / gb)} GB Physical)"
            logical >= mb -> "${grouped(logical)} Bytes (${twoDp(physical / mb)} MB Physical)"
            else -> "${grouped(logical)} Bytes"
        }
    }
    /**
     * E.g. 1,572,864 gives "1,572,864 Bytes (1.50 MB)"; values below 1 MiB, negatives included,
     * show bytes only.
     */
    private fun sizeStr(n: Long): String {
        val gb = 1024.0 * 1024 * 1024
        val mb = 1024.0 * 1024
        return when {
            n >= gb -> "${grouped(n)} Bytes (${twoDp(n / gb)} GB)"
            n >= mb -> "${grouped(n)} Bytes (${twoDp(n / mb)} MB)"
            else -> "${grouped(n)} Bytes"
        }
    }

    /**
     * The header, free-units line and lock line are always emitted; LUN, RPMB and WriteBooster
     * lines appear only for present, nonzero entries.
     */
    fun buildUfsPartitionLines(info: UfsDeviceInfo): List<UfsLogLine> {
        val lines = mutableListOf<UfsLogLine>()
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Active Partitions:", 51))

        // Free Allocation Units first
        if (info.freeAllocationUnits == 0L) {
            lines.add(UfsLogLine("Free Allocation Units: 0 (Fully Provisioned)", 52))
        } else {
            // Free units are converted to bytes with allocationUnitBytes before sizeStr formats
            // them.
            val availBytes = info.freeAllocationUnits * info.allocationUnitBytes
            lines.add(UfsLogLine("Free Allocation Units: ${grouped(info.freeAllocationUnits)} → ${sizeStr(availBytes)}", 52))
        }

        // LUNs
        for (lun in info.luns) {
            // Markers are appended in a fixed order: HPB, then capacity adjustment, then boot.
            var lunStr = "   LUN${lun.index}: ${capacityStr(lun.logicalBytes, lun.physicalBytes)}"
            if (lun.hpbEnabled) lunStr += " → HPB Enabled"
            if (lun.dynamicCapacityAdjusted) lunStr += " → Dynamic Capacity Adjusted"
            if (lun.bootEnabled) lunStr += " + Boot Enabled"
            lines.add(UfsLogLine(lunStr, 53))
        }

        if (info.rpmbRegion0Bytes > 0L)
            lines.add(UfsLogLine("   RPMB Region 0: ${sizeStr(info.rpmbRegion0Bytes)}", 53))

        // A shared size takes precedence; the dedicated buffer line is shown only when the shared
        // size is 0.
        when {
            info.writeBoosterSharedBytes > 0L ->
                lines.add(UfsLogLine("   WriteBooster Buffer: ${sizeStr(info.writeBoosterSharedBytes)}", 53))
            info.writeBoosterDedicatedBytes > 0L ->
                lines.add(UfsLogLine("   WriteBooster LUN${info.writeBoosterDedicatedLun} Buffer: ${sizeStr(info.writeBoosterDedicatedBytes)}", 53))
        }

        // bConfigDescrLock: 0 = Not Locked, 1 = Locked, anything else = Reserved
        lines.add(when (info.configDescrLock) {
            // Only the locked state takes tag 55; not locked and reserved both use 53.
            0 -> UfsLogLine("Configuration Descriptor OTP: Not Locked", 53)
            1 -> UfsLogLine("Configuration Descriptor OTP: Locked", 55)
            else -> UfsLogLine("Configuration Descriptor OTP: Reserved", 53)
        })

        return lines
    }

    private fun lifeTimeEstText(v: Int): String = when (v) {
        0 -> "Information Not Available"
        1 -> "0% - 10% Device Life Time Used"; 2 -> "10% - 20% Device Life Time Used"
        3 -> "20% - 30% Device Life Time Used"; 4 -> "30% - 40% Device Life Time Used"
        5 -> "40% - 50% Device Life Time Used"; 6 -> "50% - 60% Device Life Time Used"
        7 -> "60% - 70% Device Life Time Used"; 8 -> "70% - 80% Device Life Time Used"
        9 -> "80% - 90% Device Life Time Used"; 10 -> "90% - 100% Device Life Time Used"
        11 -> "Exceeded its Maximum Estimated Device Life Time"; else -> "Reserved"
    }
    private fun preEolText(v: Int): String = when (v) {
        0 -> "Not Defined "; 1 -> "Normal"; 2 -> "Warning. Consumed 80% of Reserved Blocks."
        3 -> "Critical. Consumed 90% of Reserved Blocks."; else -> "Reserved"
    }
    private fun resourcePolicyText(v: Int): String = when (v) {
        0 -> "Per Logical Unit Resource Management"; 1 -> "Per Memory Type Resource Management"
        else -> "Reserved"
    }

    fun buildUfsHealthLines(info: UfsDeviceInfo): List<UfsLogLine> {
        // Returns a fully empty list, without even the blank separator, when health is absent.
        if (!info.healthPresent) return emptyList()
        val lines = mutableListOf<UfsLogLine>()
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Health: ", 51))
        lines.add(UfsLogLine("Dynamic Capacity Resource Policy: ${resourcePolicyText(info.dynamicCapacityResourcePolicy)}", 52))
        // Tag 54 marks estimates above 8, which covers the 80-100% buckets, the exceeded value and
        // reserved values.
        lines.add(UfsLogLine("   Life Time Est. A (SLC): ${lifeTimeEstText(info.bDeviceLifeTimeEstA)}",
            if (info.bDeviceLifeTimeEstA > 8) 54 else 53))
        lines.add(UfsLogLine("   Life Time Est. B (MLC): ${lifeTimeEstText(info.bDeviceLifeTimeEstB)}",
            if (info.bDeviceLifeTimeEstB > 8) 54 else 53))
        // TLC vendor property only for manufacturer ID 0x0198
        if (info.wManufacturerID == 0x0198)
            lines.add(UfsLogLine("   Life Time Est. C (TLC): ${info.vendorPropInfoTlc}% Device Life Time Used", 53))
        // Values 0 and 1 keep tag 53; 2, 3 and reserved values take 54.
        lines.add(UfsLogLine("   Pre End of Life Info: ${preEolText(info.bPreEOLInfo)}",
            if (info.bPreEOLInfo <= 1) 53 else 54))
        return lines
    }

    fun buildUfsFeatureLines(info: UfsDeviceInfo): List<UfsLogLine> {
        val lines = mutableListOf<UfsLogLine>()
        // A zero mask yields no section at all, not even the blank separator.
        if (info.extendedFeatures == 0L) return lines
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Supported Features:", 11))
        // One line per set bit, in list order.
        for ((bit, name) in extFeatureNames) {
            if (((info.extendedFeatures shr bit) and 0x01L) == 1L)
                lines.add(UfsLogLine("   $name", 18))
        }
        return lines
    }

    fun buildUfsZonedLines(info: UfsDeviceInfo): List<UfsLogLine> {
        val lines = mutableListOf<UfsLogLine>()
        val zonedLuns = info.luns.filter { it.zoned }
        // The section appears if any one holds: the zoned bit is set, the zone size is nonzero, or
        // at least one LUN is zoned.
        if (!info.zonedSupported && info.zoneSizeBytes == 0L && zonedLuns.isEmpty()) return lines
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Zoned Storage:", 11))
        if (info.zonedSupported)
            lines.add(UfsLogLine("   Zoned Logical Units: Supported", 10))
        if (info.maxZonedLuCount > 0)
            lines.add(UfsLogLine("   Max Zoned LUs: ${info.maxZonedLuCount}", 18))
        if (info.zoneSizeBytes > 0L)
            lines.add(UfsLogLine("   Zone Size: ${sizeStr(info.zoneSizeBytes)}", 18))
        if (info.zoneAllocationUnitBytes > 0L)
            lines.add(UfsLogLine("   Zone Allocation Unit: ${sizeStr(info.zoneAllocationUnitBytes)}", 18))
        if (zonedLuns.isNotEmpty())
            lines.add(UfsLogLine("   Zoned LUNs: ${zonedLuns.joinToString(", ") { "LUN${it.index}" }}", 18))
        return lines
    }

    private fun hpbVersionText(v: Int): String {
        // Uses the same nibble scheme as the spec version: 0x0200 gives "2.0" and 0x0211 gives
        // "2.11".
        val major = (v shr 8) and 0xFF; val minor = (v shr 4) and 0x0F; val sub = v and 0x0F
        var s = "$major.$minor"; if (sub != 0) s += sub; return s
    }

    fun buildUfsHpbLines(info: UfsDeviceInfo): List<UfsLogLine> {
        val lines = mutableListOf<UfsLogLine>()
        if (!info.hpbSupported) return lines
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Host Performance Booster (HPB):", 11))
        lines.add(UfsLogLine("   HPB Version: ${info.hpbVersionText}", 10))
        // Only mode 1 prints "Device"; every other value prints "Host".
        lines.add(UfsLogLine("   Control Mode: ${if (info.hpbControlMode == 1) "Device" else "Host"}", 18))
        if (info.hpbRegionSizeBytes > 0L)
            lines.add(UfsLogLine("   Region Size: ${sizeStr(info.hpbRegionSizeBytes)}", 18))
        if (info.hpbSubRegionSizeBytes > 0L)
            lines.add(UfsLogLine("   Sub-Region Size: ${sizeStr(info.hpbSubRegionSizeBytes)}", 18))
        if (info.hpbNumberLu > 0)
            lines.add(UfsLogLine("   Max HPB LUs: ${info.hpbNumberLu}", 18))
        if (info.hpbMaxActiveRegions > 0)
            lines.add(UfsLogLine("   Device Max Active Regions: ${info.hpbMaxActiveRegions}", 18))
        // Per-unit lines cover only units whose enable byte marked HPB; pinned details are appended
        // only when the pinned count is nonzero.
        info.luns.filter { it.hpbEnabled }.forEach { lun ->
            var s = "   LUN${lun.index}: HPB enabled, max active ${lun.hpbMaxActiveRegions}"
            if (lun.hpbPinnedRegions > 0) s += ", ${lun.hpbPinnedRegions} pinned region(s) from ${lun.hpbPinnedStartIdx}"
            lines.add(UfsLogLine(s, 18))
        }
        return lines
    }

    /** Unified Memory: UME descriptor */
    fun buildUfsUmLines(info: UfsDeviceInfo): List<UfsLogLine> {
        val lines = mutableListOf<UfsLogLine>()
        if (!info.umSupported) return lines
        lines.add(UfsLogLine("", 0))
        lines.add(UfsLogLine("UFS Unified Memory (UME):", 11))
        if (info.umMinAreaBytes > 0L)
            lines.add(UfsLogLine("   Minimum UM Area: ${sizeStr(info.umMinAreaBytes)}", 18))
        // The CPort byte is printed as two uppercase hex digits, e.g. 5 gives "0x05".
        lines.add(UfsLogLine("   CPort Config Enable: 0x${"%02X".format(info.umCPortConfEn)}", 18))
        return lines
    }

    /**
     * Concatenates the identification, partition and health lines in that order, each part keeping
     * its own leading blank line.
     */
    fun buildAllUfsLogLines(info: UfsDeviceInfo): List<UfsLogLine> =
        buildUfsLogLines(info) + buildUfsPartitionLines(info) + buildUfsHealthLines(info)
}
