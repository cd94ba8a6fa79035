/*
 * Turns one flat byte buffer, holding a UFS device's descriptors, flags and attributes, into a
 * labelled text report whose lines end in CR LF. Each section reads from a fixed base offset in
 * the buffer, such as the device descriptor at 0x100, configuration at 0x200 and units from
 * 0x1000. Most sections walk a table of name, offset and size entries. Every multi-byte value is
 * read big-endian and printed as zero-padded hex. Reads outside the buffer yield zero, so a short
 * or empty buffer still produces every section, filled with zeros.
 */
package com.example.f64

/**
 * Renders a raw UFS descriptor, flag and attribute dump as CRLF-separated text.
 */
object UfsRawDump {

    private const val CRLF = "\r\n"
    /**
     * Returns the byte as an unsigned value from 0 to 255. Any offset outside the array, including
     * a negative one, gives 0 instead of throwing, and every section relies on this when it reads
     * past the end of a short dump.
     */
    private fun byteAt(d: ByteArray, off: Int): Int = if (off in d.indices) d[off].toInt() and 0xFF else 0
    /**
     * Big-endian read: each byte is shifted in below the previous ones, so 0x12 0x34 with size 2
     * gives 0x1234. With size 8 the first byte lands in the sign bit, so a value can come out
     * negative, and %X then prints it as 16 two's-complement hex digits.
     */
    private fun uint(d: ByteArray, off: Int, size: Int): Long {
        var v = 0L
        for (i in 0 until size) v = (v shl 8) or (byteAt(d, off + i).toLong() and 0xFF)
        return v
    }
    /**
     * The width is two hex digits per byte, so v=5 with size 2 prints "0x0005". Wider values are
     * not truncated.
     */
    private fun hexf(v: Long, size: Int): String = "0x%0${size * 2}X".format(v)

    /**
     * off is relative to the base of the section that uses the table, and size is the byte count
     * passed to uint and hexf.
     */
    private class FieldDef(val name: String, val off: Int, val size: Int)

    /**
     * Offsets are added to 0x100 in build. Bytes not listed, such as 0x2B to 0x2F, are never
     * printed.
     */
    private val DEVICE = listOf(
        FieldDef("bLength", 0x00,1), FieldDef("bDescriptorIDN", 0x01,1), FieldDef("bDevice", 0x02,1),
        FieldDef("bDeviceClass", 0x03,1), FieldDef("bDeviceSubClass", 0x04,1), FieldDef("bProtocol", 0x05,1),
        FieldDef("bNumberLU", 0x06,1), FieldDef("bNumberWLU", 0x07,1), FieldDef("bBootEnable", 0x08,1),
        FieldDef("bDescrAccessEn", 0x09,1), FieldDef("bInitPowerMode", 0x0A,1), FieldDef("bHighPriorityLUN", 0x0B,1),
        FieldDef("bSecureRemovalType", 0x0C,1), FieldDef("bSecurityLU", 0x0D,1), FieldDef("bBackgroundOpsTermLat", 0x0E,1),
        FieldDef("bInitActiveICCLevel", 0x0F,1), FieldDef("wSpecVersion", 0x10,2), FieldDef("wManufactureDate", 0x12,2),
        FieldDef("iManufacturerName Index", 0x14,1), FieldDef("iProductName Index", 0x15,1), FieldDef("iSerialNumber Index", 0x16,1),
        FieldDef("iOemID Index", 0x17,1), FieldDef("wManufacturerID", 0x18,2), FieldDef("bUD0BaseOffset", 0x1A,1),
        FieldDef("bUDConfigPLength", 0x1B,1), FieldDef("bDeviceRTTCap", 0x1C,1), FieldDef("wPeriodicRTCUpdate", 0x1D,2),
        FieldDef("bUFSFeaturesSupport", 0x1F,1), FieldDef("bFFUTimeout", 0x20,1), FieldDef("bQueueDepth", 0x21,1),
        FieldDef("wDeviceVersion", 0x22,2), FieldDef("bNumSecureWPArea", 0x24,1), FieldDef("dPSAMaxDataSize", 0x25,4),
        FieldDef("bPSAStateTimeout", 0x29,1), FieldDef("iProductRevisionLevel Index", 0x2A,1), FieldDef("bCPortConfEn", 0x30,1),
        FieldDef("dMinUMAreaSize", 0x31,4), FieldDef("wHPBVersion", 0x40,2), FieldDef("bHPBControl", 0x42,1),
        FieldDef("dExtendedUFSFeaturesSupport", 0x4F,4), FieldDef("bWriteBoosterBufferPreserveUserSpaceEn", 0x53,1),
        FieldDef("bWriteBoosterBufferType", 0x54,1), FieldDef("dNumSharedWriteBoosterBufferAllocUnits", 0x55,4),
    )
    /**
     * Offsets are added to 0x200. bLength at offset 0 is also read in build as the total
     * configuration length used to count the LU entries.
     */
    private val CONFIG_HDR = listOf(
        FieldDef("bLength",0,1), FieldDef("bDescriptorIDN",1,1), FieldDef("bConfDescContinue",2,1),
        FieldDef("bBootEnable",3,1), FieldDef("bDescrAccessEn",4,1), FieldDef("bInitPowerMode",5,1),
        FieldDef("bHighPriorityLUN",6,1), FieldDef("bSecureRemovalType",7,1), FieldDef("bInitActiveICCLevel",8,1),
        FieldDef("wPeriodicRTCUpdate",9,2), FieldDef("bHPBControl",11,1), FieldDef("bRPMBRegionEnable",12,1),
        FieldDef("bRPMBRegion1Size",13,1), FieldDef("bRPMBRegion2Size",14,1), FieldDef("bRPMBRegion3Size",15,1),
        FieldDef("bWriteBoosterBufferPreserveUserSpaceEn",16,1), FieldDef("bWriteBoosterBufferType",17,1),
        FieldDef("dNumSharedWriteBoosterBufferAllocUnits",18,4),
    )
    /**
     * Offsets are relative to the start of each configuration entry, which build derives from the
     * device descriptor's base-offset and entry-length bytes.
     */
    private val CONFIG_ENTRY = listOf(
        FieldDef("bLUEnable",0,1), FieldDef("bBootLunId",1,1), FieldDef("bLUWriteProtect",2,1),
        FieldDef("bMemoryType",3,1), FieldDef("dNumAllocUnits",4,4), FieldDef("bDataReliability",8,1),
        FieldDef("bLogicalBlockSize",9,1), FieldDef("bProvisioningType",10,1), FieldDef("wContextCapabilities",11,2),
        FieldDef("dLUNumWriteBoosterBufferAllocUnits",13,4), FieldDef("wLUMaxActiveHPBRegions",17,2),
        FieldDef("wHPBPinnedRegionStartIdx",19,2), FieldDef("wNumHPBPinnedRegions",21,2),
    )
    // indent = number of leading spaces before the field name
    private class UnitFieldDef(val name: String, val off: Int, val size: Int, val indent: Int)
    /**
     * Offsets are relative to each unit block at 0x1000 + i * 0x80. The HPB fields use indent 9
     * instead of 5, so they print nested under the preceding field.
     */
    private val UNIT = listOf(
        UnitFieldDef("bLength",0,1,5), UnitFieldDef("bDescriptorIDN",1,1,5), UnitFieldDef("bUnitIndex",2,1,5),
        UnitFieldDef("bLUEnable",3,1,5), UnitFieldDef("bBootLunID",4,1,5), UnitFieldDef("bLUWriteProtect",5,1,5),
        UnitFieldDef("bLUQueueDepth",6,1,5), UnitFieldDef("bPSASensitive",7,1,5), UnitFieldDef("bMemoryType",8,1,5),
        UnitFieldDef("bDataReliability",9,1,5), UnitFieldDef("bLogicalBlockSize",10,1,5), UnitFieldDef("qLogicalBlockCount",11,8,5),
        UnitFieldDef("dEraseBlockSize",19,4,5), UnitFieldDef("bProvisioningType",23,1,5), UnitFieldDef("qPhyMemResourceCount",24,8,5),
        UnitFieldDef("wContextCapabilities",32,2,5), UnitFieldDef("bLargeUnitGranularity_M1",34,1,5),
        UnitFieldDef("wLUMaxActiveHPBRegions",35,2,9), UnitFieldDef("wHPBPinnedRegionStartIdx",37,2,9),
        UnitFieldDef("wNumHPBPinnedRegions",39,2,9), UnitFieldDef("dLUNumWriteBoosterBufferAllocUnits",41,4,5),
    )
    /**
     * Offsets are added to 0x600. The byte at offset 2 also supplies the LU number in the section
     * heading.
     */
    private val RPMB = listOf(
        FieldDef("bLength",0,1), FieldDef("bDescriptorIDN",1,1), FieldDef("bUnitIndex",2,1), FieldDef("bLUEnable",3,1),
        FieldDef("bBootLunID",4,1), FieldDef("bLUWriteProtect",5,1), FieldDef("bLUQueueDepth",6,1), FieldDef("bPSASensitive",7,1),
        FieldDef("bMemoryType",8,1), FieldDef("bRPMBRegionEnable",9,1), FieldDef("bLogicalBlockSize",10,1),
        FieldDef("qLogicalBlockCount",11,8), FieldDef("bRPMBRegion0Size",19,1), FieldDef("bRPMBRegion1Size",20,1),
        FieldDef("bRPMBRegion2Size",21,1), FieldDef("bRPMBRegion3Size",22,1), FieldDef("bProvisioningType",23,1),
        FieldDef("qPhyMemResourceCount",24,8),
    )

    /**
     * Offsets are added to 0xD00. Bytes 3, 77 and 78 are skipped.
     */
    private val GEOMETRY = listOf(
        FieldDef("bLength",0,1), FieldDef("bDescriptorIDN",1,1), FieldDef("bMediaTechnology",2,1),
        FieldDef("qTotalRawDeviceCapacity",4,8), FieldDef("bMaxNumberLU",12,1), FieldDef("dSegmentSize",13,4),
        FieldDef("bAllocationUnitSize",17,1), FieldDef("bMinAddrBlockSize",18,1), FieldDef("bOptimalReadBlockSize",19,1),
        FieldDef("bOptimalWriteBlockSize",20,1), FieldDef("bMaxInBufferSize",21,1), FieldDef("bMaxOutBufferSize",22,1),
        FieldDef("bRPMB_ReadWriteSize",23,1), FieldDef("bDynamicCapacityResourcePolicy",24,1), FieldDef("bDataOrdering",25,1),
        FieldDef("bMaxContexIDNumber",26,1), FieldDef("bSysDataTagUnitSize",27,1), FieldDef("bSysDataTagResSize",28,1),
        FieldDef("bSupportedSecRTypes",29,1), FieldDef("wSupportedMemoryTypes",30,2), FieldDef("dSystemCodeMaxNAllocU",32,4),
        FieldDef("wSystemCodeCapAdjFac",36,2), FieldDef("dNonPersistMaxNAllocU",38,4), FieldDef("wNonPersistCapAdjFac",42,2),
        FieldDef("dEnhanced1MaxNAllocU",44,4), FieldDef("wEnhanced1CapAdjFac",48,2), FieldDef("dEnhanced2MaxNAllocU",50,4),
        FieldDef("wEnhanced2CapAdjFac",54,2), FieldDef("dEnhanced3MaxNAllocU",56,4), FieldDef("wEnhanced3CapAdjFac",60,2),
        FieldDef("dEnhanced4MaxNAllocU",62,4), FieldDef("wEnhanced4CapAdjFac",66,2), FieldDef("dOptimalLogicalBlockSize",68,4),
        FieldDef("bHPBRegionSize",72,1), FieldDef("bHPBNumberLU",73,1), FieldDef("bHPBSubRegionSize",74,1),
        FieldDef("wDeviceMaxActiveHPBRegions",75,2), FieldDef("dWriteBoosterBufferMaxNAllocUnits",79,4),
        FieldDef("bDeviceMaxWriteBoosterLUs",83,1), FieldDef("bWriteBoosterBufferCapAdjFac",84,1),
        FieldDef("bSupportedWriteBoosterBufferUserSpaceReductionTypes",85,1), FieldDef("bSupportedWriteBoosterBufferTypes",86,1),
    )
    // flag name to the byte offset holding its value

    private val FLAGS = listOf(
        "fDeviceInit" to 1, "fPermanentWPEn" to 2, "fPowerOnWPEn" to 3, "fBackgroundOpsEn" to 4,
        "fDeviceLifeSpanModeEn" to 5, "fPurgeEnable" to 6, "fRefreshEnable" to 7, "fPhyResourceRemoval" to 8,
        "fBusyRTC" to 9, "fUM" to 10, "fPermanentlyDisableFwUpdate" to 11, "fSuspendUM" to 12,
        "fUMSuspended" to 13, "fHPBReset" to 17, "fWriteBoosterEn" to 20, "fWriteBoosterBufferFlushEn" to 21,
        "fWriteBoosterBufferFlushDuringHibernate" to 22,
    )

    /**
     * idn selects an 8-byte slot in the attribute area, and size says how many low-order bytes of
     * that slot are read.
     */
    private class AttrDef(val name: String, val idn: Int, val size: Int)  // size<0=Write Only
    /**
     * IDNs 1 and 16 to 19 have no entry and are never printed.
     */
    private val ATTRS = listOf(
        AttrDef("bBootLunEn",0,1), AttrDef("bCurrentPowerMode",2,1), AttrDef("bActiveICCLevel",3,1),
        AttrDef("bOutOfOrderDataEn",4,1), AttrDef("bBackgroundOpStatus",5,1), AttrDef("bPurgeStatus",6,1),
        AttrDef("bMaxDataInSize",7,1), AttrDef("bMaxDataOutSize",8,1), AttrDef("dDynCapNeeded (LUN0)",9,4),
        AttrDef("bRefClkFreq",10,1), AttrDef("bConfigDescrLock",11,1), AttrDef("bMaxNumOfRTT",12,1),
        AttrDef("wExceptionEventControl",13,2), AttrDef("wExceptionEventStatus",14,2), AttrDef("dSecondsPassed",15,-1),
        AttrDef("bDeviceFFUStatus",20,1), AttrDef("bPSAState",21,1), AttrDef("dPSADataSize",22,4),
        AttrDef("bRefClkGatingWaitTime",23,1), AttrDef("bDeviceCaseRoughTemperaure",24,1),
        AttrDef("bDeviceTooHighTempBoundary",25,1), AttrDef("bDeviceTooLowTempBoundary",26,1),
        AttrDef("bThrottlingStatus",27,1), AttrDef("bWriteBoosterBufferFlushStatus",28,1),
        AttrDef("bAvailableWriteBoosterBufferSize",29,1), AttrDef("bWriteBoosterBufferLifeTimeEst",30,1),
        AttrDef("dCurrentWriteBoosterBufferSize",31,4),
    )

    /**
     * List position i selects the string block at 0x800 + i * 0x100, so reordering these labels
     * changes which block each label is shown for.
     */
    private val STRING_LABELS =
        listOf("Manufacturer Name", "Product Name", "OEM ID", "Serial Number", "Product Revision Level")

    /**
     * Emits the sections in a fixed order and never modifies d. Each section is independent of the
     * others, except the configuration entries, which depend on two device-descriptor bytes and on
     * unit-descriptor data.
     */
    fun build(d: ByteArray): String {
        val sb = StringBuilder()
        // Appends CRLF after every line. The string-descriptor section writes to sb directly
        // because it needs partial lines.
        fun line(s: String) = sb.append(s).append(CRLF)

        line("Device Descriptor")
        for (f in DEVICE) line("   ${f.name}: ${hexf(uint(d, 0x100 + f.off, f.size), f.size)}")
        line("")

        line("Configuration Descriptor")
        for (f in CONFIG_HDR) line("   ${f.name}: ${hexf(uint(d, 0x200 + f.off, f.size), f.size)}")
        // Entry count from the device descriptor's bUD0BaseOffset / bUDConfigPLength and the config length.
        val entOffCfg = byteAt(d, 0x11A)
        // Example: cfgTotal 230, entOffCfg 22 and entSize 26 give (230 - 22) / 26 = 8 entries.
        // Integer division drops a trailing partial entry.
        val entSize = byteAt(d, 0x11B)
        val cfgTotal = byteAt(d, 0x200)
        // The entSize > 0 test avoids division by zero. If cfgTotal is below entOffCfg, the count
        // is negative and no entry is read from the buffer.
        val realCount = if (entSize > 0) (cfgTotal - entOffCfg) / entSize else 0
        // Always prints 32 LU slots, whatever the real count. Slots past realCount get placeholder
        // values.
        for (i in 0 until 32) {
            line("       LU[$i] Unit Descriptor")
            if (i < realCount) {
                // Entry i starts at the configuration base plus the base offset plus i entry
                // lengths. With 22 and 26, LU[2] starts at 0x200 + 22 + 52 = 0x24A.
                val eb = 0x200 + entOffCfg + i * entSize
                for (f in CONFIG_ENTRY) line("         ${f.name}: ${hexf(uint(d, eb + f.off, f.size), f.size)}")
            } else {
                // A placeholder slot prints zeros for every field except the block size and lists
                // only the first nine entry fields, leaving out the WriteBooster and HPB fields.
                val lb = byteAt(d, 0x1000 + i * 0x80 + 0x0A).toLong()  // bLogicalBlockSize from the unit descriptor
                line("         bLUEnable: ${hexf(0, 1)}")
                line("         bBootLunId: ${hexf(0, 1)}")
                line("         bLUWriteProtect: ${hexf(0, 1)}")
                line("         bMemoryType: ${hexf(0, 1)}")
                line("         dNumAllocUnits: ${hexf(0, 4)}")
                line("         bDataReliability: ${hexf(0, 1)}")
                line("         bLogicalBlockSize: ${hexf(lb, 1)}")
                line("         bProvisioningType: ${hexf(0, 1)}")
                line("         wContextCapabilities: ${hexf(0, 2)}")
            }
        }
        line("")

        line("Unit Descriptor")
        // Each unit block is 0x80 bytes, so LU[31] starts at 0x1F80 and ends just before the
        // attribute area at 0x2000.
        for (i in 0 until 32) {
            line("   LU[$i]")
            val ub = 0x1000 + i * 0x80
            for (f in UNIT) line(" ".repeat(f.indent) + "${f.name}: ${hexf(uint(d, ub + f.off, f.size), f.size)}")
        }
        line("")

        line("RPMB Unit Descriptor")
        // The heading's LU number is the bUnitIndex byte at 0x602, printed in decimal.
        line("   LU[${byteAt(d, 0x602)}]")
        for (f in RPMB) line("     ${f.name}: ${hexf(uint(d, 0x600 + f.off, f.size), f.size)}")
        line("")

        line("Interconnect Descriptor")
        // Fixed reads at 0x700. The two version words are read big-endian like every other
        // multi-byte field.
        line("   bLength: ${hexf(uint(d, 0x700, 1), 1)}")
        line("   bDescriptorIDN: ${hexf(uint(d, 0x701, 1), 1)}")
        line("   bcdUniproVersion: ${hexf(uint(d, 0x702, 2), 2)}")
        line("   bcdMphyVersion: ${hexf(uint(d, 0x704, 2), 2)}")
        line("")

        for ((i, label) in STRING_LABELS.withIndex()) {
            // The five string blocks sit at 0x800 to 0xC00, one 0x100 stride apart, directly
            // before the geometry descriptor at 0xD00.
            val nb = 0x800 + i * 0x100
            val bLength = byteAt(d, nb)
            val bIdn = byteAt(d, nb + 1)
            // body = bytes after the 2-byte header up to bLength, clamped to the buffer
            val startIdx = nb + 2
            // bLength counts the 2-byte header. For example, bLength 0x0A at 0x800 gives a body of
            // 0x802 up to 0x809, which is 8 bytes. A bLength below 3, or a buffer that ends before
            // the body, gives an empty body.
            val endIdx = (nb + bLength).coerceAtMost(d.size)
            val startClamp = startIdx.coerceAtMost(d.size)
            val body = if (endIdx > startClamp) d.copyOfRange(startClamp, endIdx) else ByteArray(0)
            // The decoded text is printed exactly as returned. The raw bytes are dumped separately
            // below.
            val valStr = UfsParser.decodeDescriptorBody(body)
            line("String Descriptor - $label")
            line("   bLength: ${"0x%02X".format(bLength)}")
            line("   bDescriptorIDN: ${"0x%02X".format(bIdn)}")
            sb.append("   String Value: ").append(valStr)
            // The line break follows only a non-empty value, so an empty value leaves "RAW Value:"
            // on the same line as "String Value: ".
            if (valStr.isNotEmpty()) sb.append(CRLF)
            sb.append("   RAW Value:").append(CRLF)
            // hex dump, 16 bytes per line
            // Each dump row starts with four spaces and breaks after every 16th byte. Every byte
            // is followed by one space.
            for (k in body.indices) {
                if (k % 16 == 0) sb.append("    ")
                sb.append("%02X ".format(body[k].toInt() and 0xFF))
                if (k % 16 == 15) sb.append(CRLF)
            }
            // When the size is a multiple of 16, including zero, the last row already ended, so a
            // row of only four spaces is added. Otherwise the partial row is ended here. For
            // example, 20 bytes give one full row, then a 4-byte row ended here.
            if (body.size % 16 == 0) sb.append("    ").append(CRLF) else sb.append(CRLF)
            // Two blank lines separate each string block from the next.
            sb.append(CRLF).append(CRLF)
        }

        line("Geometry Descriptor")
        for (f in GEOMETRY) line("   ${f.name}: ${hexf(uint(d, 0xD00 + f.off, f.size), f.size)}")
        line("")

        line("Power Parameters Descriptor")
        line("   bLength: ${"0x%02X".format(byteAt(d, 0xE00))}")
        line("   bDescriptorIDN: ${"0x%02X".format(byteAt(d, 0xE01))}")
        // 16 two-byte levels per supply
        for ((name, off) in listOf("wActiveICCLevelsVCC" to 0x02, "wActiveICCLevelsVCCQ" to 0x22, "wActiveICCLevelsVCCQ2" to 0x42)) {
            // The three supplies start at 0xE02, 0xE22 and 0xE42, each holding 16 big-endian
            // words. For example, wActiveICCLevelsVCCQ[3] is read at 0xE22 + 6 = 0xE28.
            for (s in 0 until 16) line("   $name[$s]: ${"0x%04X".format(uint(d, 0xE00 + off + s * 2, 2))}")
        }
        line("")

        line("Device Health Descriptor")
        line("   bLength: ${"0x%02X".format(byteAt(d, 0xF00))}")
        line("   bDescriptorIDN: ${"0x%02X".format(byteAt(d, 0xF01))}")
        line("   bPreEOLInfo: ${"0x%02X".format(byteAt(d, 0xF02))}")
        line("   bDeviceLifeTimeEstA: ${"0x%02X".format(byteAt(d, 0xF03))}")
        line("   bDeviceLifeTimeEstB: ${"0x%02X".format(byteAt(d, 0xF04))}")
        line("   VendorPropInfo:")
        // Prints bytes 0xF05 to 0xF24 as two rows of 16 space-separated values. The refresh
        // counters that follow start right after, at 0xF25.
        for (s in 0 until 32 step 16) line("    " + (0 until 16).joinToString(" ") { "%02X".format(byteAt(d, 0xF05 + s + it)) })
        line("   dRefreshTotalCount: ${hexf(uint(d, 0xF25, 4), 4)}")
        line("   dRefreshProgress: ${hexf(uint(d, 0xF29, 4), 4)}")
        line("")

        line("Flags")
        // The paired number is a byte offset from the start of the buffer, and the whole byte is
        // printed, not a single bit.
        for ((n, offset) in FLAGS) line("   $n: ${"0x%02X".format(byteAt(d, offset))}")
        line("")

        line("Attributes")
        for (a in ATTRS) {
            // Write-only attributes print fixed text and do not read the buffer.
            if (a.size < 0) { line("   ${a.name}: Value is Write Only"); continue }
            // Reads the low-order bytes at the end of the slot. For example, bActiveICCLevel (IDN
            // 3, size 1) is read at 0x2000 + 24 + 7 = 0x201F, and dDynCapNeeded (IDN 9, size 4) at
            // 0x2000 + 72 + 4 = 0x204C.
            val off = 0x2000 + a.idn * 8 + (8 - a.size)   // 8-byte big-endian slot per attribute IDN
            line("   ${a.name}: ${hexf(uint(d, off, a.size), a.size)}")
        }
        return sb.toString()
    }
}
