package com.example.f64

// Saves [bytes] as [fileName] via saveBytesToDownloadsF64 and returns the
// resulting path string.
internal suspend fun BleViewModel.switchQtiBootSlotPath(
    bytes: ByteArray,
    fileName: String,
): String = saveBytesToDownloadsF64(bytes, fileName)
