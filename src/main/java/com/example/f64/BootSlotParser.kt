/*
 * Reads and writes boot-slot state held in raw bytes. qcomActiveSlot works on GPT attribute words,
 * while miscActiveSlot and setMiscActiveSlot share the control-block layout at BCAB_OFFSET and
 * read fields through u32le and slotPriority. setMiscActiveSlot returns a new array from copyOf,
 * so the caller's buffer is left unchanged. No state is kept between calls.
 */
package com.example.f64

import java.util.zip.CRC32

// Decodes the active A/B boot slot from QTI GPT partition attributes and from
// the bootloader control block ("BCAB") stored in misc, and can rewrite that
// block to make another slot active.
object BootSlotParser {

  private const val QCOM_ATTR_PRIORITY_MASK = 0x03

  private const val QCOM_ATTR_SLOT_ACTIVE = 0x04

  /**
   * Byte 6 of the 64-bit attribute word is bits 48–55, which is what qcomFlagByte extracts.
   */
  private const val QCOM_FLAG_BYTE_INDEX = 6

  // Priority and tries written for the slot that is made active.
  private const val LBC_ACTIVE_PRIORITY = 15

  private const val LBC_ACTIVE_TRIES = 6

  /**
   * Returns 0 for slot A, 1 for slot B, or null when both priorities are zero. For example, flag
   * bytes 0x01 and 0x02 give priorities 1 and 2, so B wins. On a tie the active bit decides, with
   * A checked first, and A is the fallback.
   */
  fun qcomActiveSlot(
    bootAAttributes: Long,
    bootBAttributes: Long,
  ): Int? {
    val fa = qcomFlagByte(bootAAttributes)
    val fb = qcomFlagByte(bootBAttributes)
    val pa = fa and QCOM_ATTR_PRIORITY_MASK
    val pb = fb and QCOM_ATTR_PRIORITY_MASK
    if (pa == 0 && pb == 0) return null
    if (pa != pb) return if (pb > pa) 1 else 0
    if ((fa and QCOM_ATTR_SLOT_ACTIVE) != 0) return 0
    if ((fb and QCOM_ATTR_SLOT_ACTIVE) != 0) return 1
    return 0
  }

  private const val BCAB_OFFSET = 0x800

  // "BCAB" little-endian
  private const val BCAB_MAGIC = 0x42414342L

  private const val BCAB_SIZE = 32

  /**
   * CRC32 covers block bytes 0..27, and the stored value sits little-endian in bytes 28..31.
   */
  private const val BCAB_CRC_COVERED = 28

  private const val MAX_SLOTS = 4

  // Slot with the highest priority wins. Returns null when the block is too
  // short, has the wrong magic or a bad CRC. Per-slot records are two bytes
  // each at BCAB_OFFSET + 12, priority in the low nibble of the first byte.
  fun miscActiveSlot(d: ByteArray): Int? {
    if (d.size < BCAB_OFFSET + BCAB_SIZE) return null
    if (u32le(d, BCAB_OFFSET + 4) != BCAB_MAGIC) return null
    val storedCrc = u32le(d, BCAB_OFFSET + 28)
    val crc = CRC32()
    crc.update(d, BCAB_OFFSET, BCAB_CRC_COVERED)
    if (crc.value != storedCrc) return null
    // The slot count is the low three bits of byte 9; a value of 0 or 5–7 falls back to 2.
    val n = (d[BCAB_OFFSET + 9].toInt() and 0x07).let { if (it in 1..MAX_SLOTS) it else 2 }
    var best = 0
    var bestPrio = slotPriority(d, 0)
    // Strict greater-than keeps the lower slot on ties, so equal priorities give slot 0.
    for (s in 1..<n) {
      val p = slotPriority(d, s)
      if (p > bestPrio) {
        bestPrio = p
        best = s
      }
    }
    return best
  }

  // Returns a copy with [targetSlot] at priority 15 and 6 tries, any other
  // slot at priority 15 lowered to 14, and the CRC rewritten. Null when the
  // block doesn't parse or [targetSlot] is out of range.
  fun setMiscActiveSlot(
    d: ByteArray,
    targetSlot: Int,
    currentSlot: Int,
  ): ByteArray? {
    if (d.size < BCAB_OFFSET + BCAB_SIZE) return null
    if (u32le(d, BCAB_OFFSET + 4) != BCAB_MAGIC) return null
    val n = (d[BCAB_OFFSET + 9].toInt() and 0x07).let { if (it in 1..MAX_SLOTS) it else 2 }
    if (targetSlot !in 0..<n) return null
    val out = d.copyOf()
    for (s in 0..<n) {
      if (s != targetSlot) {
        val po = BCAB_OFFSET + 12 + s * 2
        if ((out[po].toInt() and 0x0F) >= LBC_ACTIVE_PRIORITY) {
          out[po] = ((out[po].toInt() and 0xF0) or 14).toByte()
        }
      }
    }
    val fo = BCAB_OFFSET + 12 + targetSlot * 2
    // The first record byte gets priority 15 in the low nibble and tries 6 in bits 4–6, while bit
    // 7 is kept. Example: 0x3A becomes 0x3F, then masking with 0x8F gives 0x0F, then OR with 0x60
    // gives 0x6F.
    out[fo] = ((((LBC_ACTIVE_PRIORITY) or (out[fo].toInt() and 0xF0)) and 0x8F) or (LBC_ACTIVE_TRIES shl 4)).toByte()
    // When switching slots, clear bit 0 of the target slot's second record byte.
    if (targetSlot != currentSlot) {
      val ro = BCAB_OFFSET + 12 + targetSlot * 2
      out[ro + 1] = (out[ro + 1].toInt() and 0xFE).toByte()
    }
    // The CRC is recomputed after every edit so the copy passes miscActiveSlot's check. It is
    // written little-endian to match u32le.
    val crc = CRC32()
    crc.update(out, BCAB_OFFSET, BCAB_CRC_COVERED)
    val c = crc.value
    out[BCAB_OFFSET + 28] = (c and 0xFF).toByte()
    out[BCAB_OFFSET + 29] = ((c shr 8) and 0xFF).toByte()
    out[BCAB_OFFSET + 30] = ((c shr 16) and 0xFF).toByte()
    out[BCAB_OFFSET + 31] = ((c shr 24) and 0xFF).toByte()
    return out
  }

  private fun slotPriority(
    data: ByteArray,
    slot: Int,
  ): Int {
    val p = BCAB_OFFSET + 12 + slot * 2
    // Records past the end of the data read as priority 0 instead of throwing.
    return if (p < data.size) data[p].toInt() and 0x0F else 0
  }

  /**
   * Maps 0 to "Slot A [_a]" and 1 to "Slot B [_b]" by character-code offset.
   */
  fun slotText(slot: Int): String = "Slot ${('A'.code + slot).toChar()} [_${('a'.code + slot).toChar()}]"

  private fun u32le(
    data: ByteArray,
    off: Int,
  ): Long {
    // A return of -1 marks a short buffer. It never equals BCAB_MAGIC, so the magic checks reject
    // it.
    if (off < 0 || off + 4 > data.size) return -1
    var v = 0L
    // Builds the value from byte 3 down to byte 0, so the first byte is the least significant.
    for (i in 3 downTo 0) v = (v shl 8) or (data[off + i].toLong() and 0xFF)
    return v
  }

  /**
   * ushr together with the 0xFF mask yields bits 48–55 as 0..255, even when the attribute word is
   * negative.
   */
  fun qcomFlagByte(attributes: Long): Int = ((attributes ushr 48) and 0xFF).toInt()
}
