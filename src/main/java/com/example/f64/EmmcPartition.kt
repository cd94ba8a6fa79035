/*
 * Holds one eMMC partition's access value, name, block count and size in bytes.
 */
package com.example.f64

data class EmmcPartition(
    val access: Int,
    val name: String,
    val blockCount: Long,
    val sizeBytes: Long
)
