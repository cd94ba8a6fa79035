/*
 * Writes the whole byte array to an already open file output stream.
 */
package com.example.f64

fun writePartitionData(stream: java.io.FileOutputStream, data: ByteArray) {
    stream.write(data)
}
