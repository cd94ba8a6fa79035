/*
 * Holds the outcome of reading a GPT disk layout: protective MBR entry, header, partition list,
 * entry-table CRC check, truncation with the size still needed, and an optional error.
 */
package com.example.f64

data class GptResult(
    val isGpt: Boolean,
    val blockSize: Int,
    val mbrValid: Boolean,
    val mbrPartition0: MbrPartition?,
    val header: GptHeader?,
    val partitions: List<GptPartition>,
    val entriesCrc32Calculated: Long,
    val entriesCrcValid: Boolean,
    val entriesParsed: Int,
    val truncated: Boolean,
    val requiredBytes: Long,
    val requiredBlocks: Int,
    val error: String?
)
