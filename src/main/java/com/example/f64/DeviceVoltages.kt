/*
 * Holds six voltage readings as display strings, each defaulting to a dash.
 */
package com.example.f64

data class DeviceVoltages(
    val vUsb: String = "—",
    val vCore: String = "—",
    val vCc: String = "—",
    val emmcVccq: String = "—",
    val ufsVccq: String = "—",
    val ufsVccq2: String = "—"
)
