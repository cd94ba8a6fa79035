package com.example.f64

// Opens an input stream on [uri]; null when the provider returns none.
internal suspend fun openPartitionStream(resolver: android.content.ContentResolver, uri: android.net.Uri): java.io.InputStream? =
    resolver.openInputStream(uri)
