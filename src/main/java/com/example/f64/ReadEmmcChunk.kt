package com.example.f64

// Reads into [chunkBuf] starting at chunkFilled.element, up to [chunkBytes]
// in total; returns the number of bytes read, or -1 at end of stream.
internal suspend fun readEmmcChunk(
    input: java.io.InputStream,
    chunkBuf: ByteArray,
    chunkFilled: kotlin.jvm.internal.Ref.IntRef,
    chunkBytes: Int,
): Int = input.read(chunkBuf, chunkFilled.element, chunkBytes - chunkFilled.element)
