package com.example.f64

/**
 * Capacity and feature details of a single UFS logical unit.
 */
data class UfsLun(
    val index: Int,
    val logicalBytes: Long,
    val physicalBytes: Long,
    val bootEnabled: Boolean,
    val hpbEnabled: Boolean,
    val dynamicCapacityAdjusted: Boolean,
    val zoned: Boolean = false,
    val hpbMaxActiveRegions: Int = 0,
    val hpbPinnedStartIdx: Int = 0,
    val hpbPinnedRegions: Int = 0,
    val blockBytes: Long = 4096,
    val blockCount: Long = 0,
    /** Erase block size in units of [blockBytes]. */
    val eraseBlockSize: Long = 0,
    val provisioningType: Int = 0
) {
    /** Erase block size in bytes. */
    val eraseBlockBytes: Long get() = eraseBlockSize * blockBytes
}
