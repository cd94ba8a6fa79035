/*
 * Stands in for the chip in the box's socket as the box firmware sees it: what IDENTIFY returns,
 * the units READ and WRITE address, and the UFS attributes and flags the box can change.
 */
package com.example.f64.box

interface Chip {
    /** IDENTIFY kind byte: 1 UFS, 2 eMMC. */
    val kind: Int
    /** Socket type the box reports in INFO. */
    val socket: String
    /** The IDENTIFY payload after the kind byte, built from the chip's current state. */
    fun identify(): ByteArray
    /** The unit READ/WRITE address: UFS LUN number, eMMC PARTITION_ACCESS value. */
    fun unit(n: Int): BlockStore?
    /** Returns false where a real chip refuses the write. */
    fun writeAttribute(idn: Int, value: Long): Boolean = false
    fun writeFlag(idn: Int, set: Boolean): Boolean = false
    fun attribute(idn: Int): Long = 0
    fun flag(idn: Int): Boolean = false
}
