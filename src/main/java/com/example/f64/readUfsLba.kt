/*
 * Reads blockCount blocks from a logical unit in chunks starting at lba, joins the chunks in
 * order, and logs the total size with a hex dump of the first 512 bytes at most.
 */
package com.example.f64

suspend fun BleViewModel.readUfsLba(lun: Int, lba: Long, blockCount: Int) {
    val parts = mutableListOf<ByteArray>()
    var remaining = blockCount
    var curLba = lba
    // Read in chunks of at most maxLbaBlocksPerRead blocks; stop silently if a chunk fails.
    while (remaining > 0) {
        // For example, with a chunk limit of 8, a 20-block read goes in chunks of 8, 8 and 4.
        val chunk = minOf(maxLbaBlocksPerRead, remaining)
        val data = readUfsLbaChunk(lun, curLba, chunk) ?: return
        parts.add(data)
        curLba += chunk.toLong()
        remaining -= chunk
    }
    val all = parts.fold(ByteArray(0)) { acc, b -> acc + b }
    val preview = all.copyOfRange(0, minOf(512, all.size))
    appendQuickSetDebug("BUF", "READ LBA lun=%d lba=%d blocks=%d (%d bytes, first %d):\n%s".format(lun, lba, blockCount, all.size, preview.size, formatHexDump(preview)))
}
