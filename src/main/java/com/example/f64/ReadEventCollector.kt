/*
 * Reports the outcome of a partition read to the user as a toast, after first clearing the
 * selected partition. Every event kind, whether success, cancellation or error, therefore closes
 * the selection before any message appears.
 */
package com.example.f64

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ReadEventCollector(
    private val context: Context,
    private val selectedPartition: MutableState<PartitionRow.Partition?>,
) : FlowCollector<PartitionReadEvent> {
    override suspend fun emit(value: PartitionReadEvent) {
        // Clearing happens before the branch, so the selection is dropped even when the event is a
        // cancellation or an error.
        selectedPartition.value = null
        when (value) {
            is PartitionReadEvent.Success ->
                Toast.makeText(
                    context,
                    "Saved to ${
                        value.path
                    }",
                    Toast.LENGTH_LONG,
                ).show()

            is PartitionReadEvent.Cancelled ->
                Toast.makeText(
                    context,
                    "Reading cancelled",
                    Toast.LENGTH_SHORT,
                ).show()

            is PartitionReadEvent.Error ->
                Toast.makeText(
                    context,
                    "Read error: ${
                        value.message
                    }",
                    Toast.LENGTH_LONG,
                ).show()
        }
    }
}
