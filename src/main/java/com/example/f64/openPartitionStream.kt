/*
 * Opens a new output stream on the file and truncates any existing content.
 */
package com.example.f64

fun openPartitionStream(file: java.io.File): java.io.FileOutputStream {
    return java.io.FileOutputStream(file)
}
