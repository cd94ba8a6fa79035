/*
 * Stands in for one logical unit of the chip in the box's socket (a UFS LUN or an eMMC hardware
 * partition): a sparse store of fixed-size blocks that reads zeros where nothing was written, so a
 * 64 MiB unit costs only the blocks that hold data.
 */
package com.example.f64.box

class BlockStore(val blockSize: Int, val blockCount: Long) {
    private val blocks = HashMap<Long, ByteArray>()

    /** True when blocks lba until lba + count all lie inside the unit. */
    fun inRange(lba: Long, count: Long): Boolean = lba >= 0 && count >= 0 && lba + count <= blockCount

    fun read(lba: Long, count: Int): ByteArray {
        val out = ByteArray(count * blockSize)
        for (i in 0 until count) blocks[lba + i]?.copyInto(out, i * blockSize)
        return out
    }

    /** Writes whole blocks from lba on; an all-zero block is dropped, which keeps erases cheap. */
    fun write(lba: Long, data: ByteArray) {
        for (i in 0 until data.size / blockSize) {
            val b = data.copyOfRange(i * blockSize, (i + 1) * blockSize)
            if (b.all { it.toInt() == 0 }) blocks.remove(lba + i) else blocks[lba + i] = b
        }
    }

    /** Writes bytes at any byte offset (read-modify-write of the blocks it touches). */
    fun put(offset: Long, data: ByteArray) {
        val first = offset / blockSize
        val count = ((offset + data.size + blockSize - 1) / blockSize - first).toInt()
        val buf = read(first, count)
        data.copyInto(buf, (offset - first * blockSize).toInt())
        write(first, buf)
    }
}
