/*
 * Gathers a GPT backup check's verdict, signature and CRC flags, optional parsed header and error
 * text.
 */
package com.example.f64

data class GptBackupResult(
    val valid: Boolean,
    val signatureFound: Boolean,
    val headerCrcValid: Boolean,
    val entriesCrcValid: Boolean,
    val header: GptHeader?,
    val error: String?
)
