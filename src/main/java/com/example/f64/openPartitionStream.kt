/*
 * Opens a new output stream on the file and truncates any existing content, or an input stream on
 * a content URI.
 */
package com.example.f64

fun openPartitionStream(file: java.io.File): java.io.FileOutputStream {
    return java.io.FileOutputStream(file)
}

// Opens an input stream on [uri]; null when the provider returns none.
internal suspend fun openPartitionStream(resolver: android.content.ContentResolver, uri: android.net.Uri): java.io.InputStream? =
    resolver.openInputStream(uri)
