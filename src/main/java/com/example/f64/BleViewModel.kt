/*
 * Shared constants for this package: byte bounds for partition reads and writes, a zero-fill cap,
 * entry tags, and the UFS option labels.
 */
package com.example.f64

/**
 * 1024 × 1024 × 1024 bytes is 1 GiB; the minimum below is 4 KiB.
 */
internal const val MAX_PARTITION_RW_BYTES = 1024L * 1024 * 1024

internal const val MIN_PARTITION_RW_BYTES = 4096L

internal const val UFS_BOOT_LUN_TAG = "UFS_BOOT_LUN"

internal const val UFS_REF_CLOCK_TAG = "UFS_REF_CLOCK"

// Display labels for the UFS boot LUN and reference clock choices.
val BOOT_LUN_ITEMS = listOf("Not Enabled", "Boot LU A", "Boot LU B")

val REF_CLOCK_ITEMS = listOf("19.2 MHz", "26 MHz", "38.4 MHz", "52 MHz")

internal const val MAX_ZERO_FILL_BYTES = 2L * 1024 * 1024

internal const val BOOT_SLOT_TAG = "BOOT_SLOT"
