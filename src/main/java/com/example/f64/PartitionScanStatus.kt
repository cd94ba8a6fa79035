/*
 * Scan phases form a closed hierarchy; only ReadingLun carries data, the index of the LUN being
 * read.
 */
package com.example.f64

/** Current phase of a partition scan. */
sealed class PartitionScanStatus {
    object ReadingAndroidInfo : PartitionScanStatus()
    object ReadingBootSlot : PartitionScanStatus()
    object ReadingPartitionTables : PartitionScanStatus()
    data class ReadingLun(val index: Int) : PartitionScanStatus()
}
