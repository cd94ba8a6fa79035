/*
 * One box found by the scan: its advertised name, its address and the signal strength seen.
 */
package com.example.f64

data class BleDevice(val name: String, val address: String, val rssi: Int)
