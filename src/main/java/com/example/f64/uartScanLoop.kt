/*
 * Polls the UART once right away, then again after every delay until the coroutine is cancelled.
 */
package com.example.f64

import kotlinx.coroutines.delay

suspend fun BleViewModel.uartScanLoop(delayMs: Int) {
    pollUart()
    while (true) {
        delay(delayMs.toLong())
        pollUart()
    }
}
