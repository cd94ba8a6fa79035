/*
 * Defines the closed set of row kinds a partition list can hold, so a `when` over PartitionRow can
 * be exhaustive without an else branch. Data classes compare by field values.
 */
package com.example.f64

sealed class PartitionRow {
    /** Info row: label and value, with an optional click tag. */
    data class Info(
        val label: String,
        val value: String,
        val valueArgb: Long = 0xFF3FCAFCL,
        val valueBold: Boolean = true,
        val clickTag: String? = null
    ) : PartitionRow()

    /**
     * Header row for one LUN; range and size are held as text, not as numbers.
     */
    data class LunHeader(
        val lun: Int,
        val range: String,
        val size: String,
        /** Optional name of this LUN. */
        val name: String? = null
    ) : PartitionRow()

    /**
     * Keeps display strings alongside raw LBA and byte values; numeric fields that are left out
     * default to zero, and block size defaults to 4096.
     */
    data class Partition(
        val lun: Int,
        val name: String,
        val range: String,
        val size: String,
        val firstLba: Long = 0,
        val lastLba: Long = 0,
        val blockBytes: Int = 4096,
        val sizeBytes: Long = 0,
        val highlight: Boolean = false,
        /** GPT entry attributes bitmap. */
        val attributes: Long = 0L
    ) : PartitionRow()

    /** GPT status row: a label and whether it is valid. */
    data class GptStatus(
        val label: String,
        val valid: Boolean
    ) : PartitionRow()

    /** Note text shown in the partition list. */
    data class GptNote(val text: String) : PartitionRow()

    /**
     * A single shared instance with no fields, so every blank row is the same object.
     */
    object Blank : PartitionRow()
}
