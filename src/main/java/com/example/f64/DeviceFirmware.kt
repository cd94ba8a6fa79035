/*
 * Holds soc and asic firmware strings, each null when unset.
 */
package com.example.f64

data class DeviceFirmware(
    val soc: String? = null,
    val asic: String? = null
)
