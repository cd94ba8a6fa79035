/*
 * Click handler that makes a partition row the selected partition, which ReadEventCollector later
 * clears.
 */
package com.example.f64

import androidx.compose.runtime.MutableState

internal class PartitionSelectClick(
    private val row: PartitionRow,
    private val selectedPartition: MutableState<PartitionRow.Partition?>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws for rows that are not partitions.
        selectedPartition.value = row as PartitionRow.Partition
    }
}
