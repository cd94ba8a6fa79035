/*
 * Handles clicks on info rows. Depending on the row's click tag and the cached boot LUN, it either
 * runs the quick-set callback at once or stores the tag as a pending slot action.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class SlotActionClick(
    private val row: PartitionRow,
    private val onQuickSet: () -> Unit,
    private val cachedBootLun: State<Int?>,
    private val pendingSlotAction: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The cast throws ClassCastException for any row that is not PartitionRow.Info, so attach
        // this handler only to info rows.
        when ((row as PartitionRow.Info).clickTag) {
            UFS_REF_CLOCK_TAG -> {
                onQuickSet()
            }
            UFS_BOOT_LUN_TAG -> {
                // Only a known boot LUN (1 or 2) leads to a pending slot action
                val lun = cachedBootLun.value
                // For example, a cached LUN of null or 0 falls through to onQuickSet.
                if (lun == 1 || lun == 2) pendingSlotAction.value = row.clickTag
                else onQuickSet()
            }
            else -> {
                pendingSlotAction.value = row.clickTag
            }
        }
    }
}
