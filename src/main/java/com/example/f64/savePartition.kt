/*
 * BleViewModel extension that passes the file and partition row to saveToDownloadsF64 and returns
 * its string.
 */
package com.example.f64

import java.io.File

fun BleViewModel.savePartition(file: File, row: PartitionRow.Partition): String {
    return saveToDownloadsF64(file, row)
}
