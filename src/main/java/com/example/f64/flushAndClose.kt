/*
 * Flushes, then closes the stream, and reports the close outcome as a Result.
 */
package com.example.f64

fun flushAndClose(stream: java.io.FileOutputStream): Result<Unit> {
    // A failed flush is ignored; only the outcome of close is reported.
    runCatching { stream.flush() }
    return runCatching { stream.close() }
}
