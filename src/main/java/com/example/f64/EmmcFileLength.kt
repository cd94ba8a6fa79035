package com.example.f64

// Size in bytes of the file at [uri], or -1 when it can't be opened or its
// size can't be read.
internal suspend fun emmcFileLength(resolver: android.content.ContentResolver, uri: android.net.Uri): Long =
    try { resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L } catch (e: Exception) { -1L }
