/*
 * Acts on UART events from a flow, but only a Stopped event does anything, and only when the log
 * list held in the shared Compose state has entries. It then shows a toast, joins the kept log
 * lines with newlines, copies them to the clipboard as plain text, waits two seconds and shows a
 * second toast.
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

class UartEventCollector(
    private val context: Context,
    private val uartLogs: State<List<AnnotatedString>>
) : FlowCollector<BleViewModel.UartEvent> {
    override suspend fun emit(event: BleViewModel.UartEvent) {
        if (event is BleViewModel.UartEvent.Stopped) {
            if (uartLogs.value.isNotEmpty()) {
                Toast.makeText(context, "UART Logging Stopped", Toast.LENGTH_SHORT).show()
                // Lines containing the scan banner or the stop confirmation are dropped, so only
                // captured output is copied; if nothing else remains, the clipboard is left
                // unchanged.
                val logText = uartLogs.value.filterNot {
                    it.text.contains("Scanning UART Debug Logs") || it.text.contains(
                        "UART Stop Success"
                    )
                }.joinToString("\n") { it.text }
                if (logText.isNotBlank()) {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("UART Logs", logText)
                    clipboard.setPrimaryClip(clip)
                    delay(2000)
                    Toast.makeText(
                        context,
                        "Logs copied to clipboard",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
