/*
 * Reacts to UART events by copying the collected log lines to the clipboard when logging stops.
 * Each event is checked against the log state at that moment. Only a Stopped event with logs
 * present does anything.
 */
package com.example.f64

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration.Companion.milliseconds

internal class UartEventCollector(
    private val context: Context,
    private val uartLogs: State<List<AnnotatedString>>
) : FlowCollector<BleViewModel.UartEvent> {
    override suspend fun emit(value: BleViewModel.UartEvent) {
        if (value is BleViewModel.UartEvent.Stopped && uartLogs.value.isNotEmpty()) {
            Toast.makeText(context, "UART Logging Stopped", Toast.LENGTH_SHORT).show()
            // Drops the scan and stop status lines, then joins the rest one per line as plain
            // text, losing any styling.
            val fileContent = uartLogs.value
                .filter { !it.text.contains("Scanning UART Debug Logs") && !it.text.contains("UART Stop Success") }
                .joinToString("\n") { it.text }
            if (fileContent.isNotBlank()) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
                    as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("UART Logs", fileContent))
                // The copy notice comes two seconds after the stop notice, and this emit stays
                // suspended meanwhile.
                delay(2000.milliseconds)
                Toast.makeText(context, "Logs copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
