package com.example.f64

// Log entry for packet monitoring.
data class PacketLogEntry(
    val timestamp: String,
    val uuid: String,
    val hex: String,
    val ascii: String,
    val direction: String = "IN",
)
