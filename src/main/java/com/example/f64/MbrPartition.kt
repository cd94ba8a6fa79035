/*
 * Holds one MBR partition entry; type 0xEE counts as protective, and zero type, start and count
 * mean empty.
 */
package com.example.f64

data class MbrPartition(
    val index: Int,
    val bootFlag: Int,
    val type: Int,
    val startLba: Long,
    val sectorCount: Long
) {
    val isProtective: Boolean get() = type == 0xEE
    val isEmpty: Boolean get() = type == 0 && startLba == 0L && sectorCount == 0L
}
