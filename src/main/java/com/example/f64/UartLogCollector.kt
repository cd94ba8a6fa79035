/*
 * Reacts to UART events but acts only when a Stopped event arrives while the log list is
 * non-empty. It shows a stop toast, joins the remaining log lines into newline-separated plain
 * text and places it on the system clipboard. The logs come from a Compose State passed in and are
 * only read here, never changed.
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

class UartLogCollector(
    private val context: Context,
    private val uartLogs: State<List<AnnotatedString>>,
) : FlowCollector<BleViewModel.UartEvent> {
    override suspend fun emit(event: BleViewModel.UartEvent) {
        if (event is BleViewModel.UartEvent.Stopped && uartLogs.value.isNotEmpty()) {
            Toast.makeText(context, "UART Logging Stopped", Toast.LENGTH_SHORT).show()
            // Lines containing either status phrase are dropped, so three lines where one reads
            // UART Stop Success yield two lines joined by one newline.
            val textToCopy = uartLogs.value.filter {
                !it.text.contains("Scanning UART Debug Logs") && !it.text.contains(
                    "UART Stop Success"
                )
            }.joinToString("\n") { it.text }

            // If every line was a status message, the joined text is empty and nothing is copied
            // or announced.
            if (textToCopy.isNotBlank()) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("UART Logs", textToCopy)
                clipboard.setPrimaryClip(clip)

                // Emit suspends here for two seconds before the second toast, so this collector
                // receives no further event until it returns.
                delay(2000L)
                Toast.makeText(context, "Logs copied to clipboard", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
