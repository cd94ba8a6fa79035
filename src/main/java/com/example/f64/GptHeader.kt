/*
 * Holds the decoded fields of a GUID Partition Table header as an immutable value, keeping both
 * the stored and a computed header CRC32.
 */
package com.example.f64

data class GptHeader(
    val revision: Long,
    val headerSize: Int,
    val headerCrc32: Long,
    val headerCrc32Calculated: Long,
    val headerCrcValid: Boolean,
    val myLba: Long,
    val alternateLba: Long,
    val firstUsableLba: Long,
    val lastUsableLba: Long,
    val diskGuid: String,
    val partitionEntryLba: Long,
    val numberOfPartitionEntries: Int,
    val sizeOfPartitionEntry: Int,
    val partitionEntryArrayCrc32: Long
)
