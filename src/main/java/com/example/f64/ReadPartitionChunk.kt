package com.example.f64

// Reads into [chunkBuf] starting at chunkFilled.element, up to [roundBytes]
// in total; returns the number of bytes read, or -1 at end of stream.
internal suspend fun readPartitionChunk(
    input: java.io.InputStream,
    chunkBuf: ByteArray,
    chunkFilled: kotlin.jvm.internal.Ref.IntRef,
    roundBytes: Int,
): Int = input.read(chunkBuf, chunkFilled.element, roundBytes - chunkFilled.element)
