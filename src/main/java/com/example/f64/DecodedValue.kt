/*
 * Holds one value shown as hex, ASCII and unsigned-integer text, each defaulting to N/A.
 */
package com.example.f64

data class DecodedValue(
    val hex: String = "N/A",
    val ascii: String = "N/A",
    val uint8: String = "N/A",
    val uint16: String = "N/A",
    val uint32: String = "N/A",
    val special: String? = null
)
