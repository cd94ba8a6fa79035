package com.example.f64

/** Socket details; every field defaults to null or false when not set. */
data class SocketInfo(
    val serial: String? = null,
    val type: String? = null,
    val emmc1BitOnly: Boolean = false,
    val ufsForceDoutSwap: Boolean = false,
    val ufsForceDinSwap: Boolean = false,
    val supportsSpr: Boolean = false,
    val supportsClkBooster: Boolean = false
)
