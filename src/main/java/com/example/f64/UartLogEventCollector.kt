/*
 * Reacts to UART events collected from a flow. When logging stops with lines present, it drops
 * status lines, copies the rest to the clipboard and shows two toasts.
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

class UartLogEventCollector(
    private val context: Context,
    private val uartLogs: State<List<AnnotatedString>>
) : FlowCollector<BleViewModel.UartEvent> {
    override suspend fun emit(value: BleViewModel.UartEvent) {
        // Other events, or a stop with an empty log, do nothing.
        if (value is BleViewModel.UartEvent.Stopped && uartLogs.value.isNotEmpty()) {
            Toast.makeText(context, "UART Logging Stopped", Toast.LENGTH_SHORT).show()
            
            // Removes the scan banner and stop confirmation lines so only the other log lines are
            // copied.
            val cleanLogs = uartLogs.value.filter {
                !it.text.contains("Scanning UART Debug Logs") && !it.text.contains("UART Stop Success")
            }
            val logText = cleanLogs.joinToString("\n") { it.text }
            // Skips copying when only blank text remains after filtering.
            if (logText.isNotBlank()) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("UART Logs", logText)
                clipboard.setPrimaryClip(clip)
                
                // A two-second wait lets the LENGTH_SHORT stop toast finish first. Emit suspends
                // meanwhile, so later events wait too.
                delay(2000)
                Toast.makeText(context, "Logs copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
