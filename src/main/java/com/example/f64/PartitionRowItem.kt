/*
 * Draws one lazy-list row by index, choosing the layout from the PartitionRow subtype of
 * items[index]. Search highlighting is driven by matchSet and currentMatchIndex, which both hold
 * item indices. The State fields (text size and the scan and read busy flags) are read during
 * composition, so a change to any of them recomposes the row. The two MutableState fields are
 * handed to the click action builders and are not written here. The caller builds one instance
 * with the list, colours and callbacks, then calls invoke for each visible index.
 */
package com.example.f64

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One LazyList row item that renders a [PartitionRow]. It is invoked for every row
 * index and dispatches on the row type, handling the click internally.
 */
internal class PartitionRowItem(

    private val items: List<PartitionRow>,
    private val cream: Color,
    private val gray: Color,
    private val blue: Color,
    private val onQuickSet: () -> Unit,
    private val cachedBootLun: State<Int?>,
    private val currentMatchIndex: Int?,
    private val f64Yellow: Color,
    private val matchSet: Set<Int>,
    private val partitionTextSize: State<Float>,
    private val scanBusy: State<Boolean>,
    private val readBusy: State<Boolean>,
    private val pendingSlotAction: MutableState<String?>,
    private val teal: Color,
    private val validBlue: Color,
    private val invalidOrange: Color,
    private val selectedPartition: MutableState<PartitionRow.Partition?>
) {
    /**
     * index must be a valid position in items, otherwise items[index] throws
     * IndexOutOfBoundsException.
     */
    @Composable operator fun invoke(item: LazyItemScope, index: Int) {
        // The matched row is smart-cast to its subtype, so each branch reads that subtype's fields
        // directly.
        when (val row = items[index]) {
            is PartitionRow.Blank -> Spacer(Modifier.height(10.dp))
            is PartitionRow.GptStatus -> Row(
                modifier = Modifier.padding(start = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text(row.label, color = teal, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                // The status word follows the valid flag: a row with valid = false shows "INVALID"
                // in invalidOrange, one with valid = true shows "Valid" in validBlue.
                Text(
                    text = if (row.valid) "Valid" else "INVALID",
                    color = if (row.valid) validBlue else invalidOrange,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            is PartitionRow.GptNote -> Text(
                row.text, modifier = Modifier.padding(start = 16.dp), color = gray, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace
            )
            is PartitionRow.LunHeader -> PartitionLine(
                row.name ?: "LUN ${row.lun}", row.range, row.size,
                cream, gray, blue, modifier = Modifier.fillMaxWidth(), sizeSp = partitionTextSize.value.sp
            )
            is PartitionRow.Info -> {
                // Label and value share one Text but are styled separately, and the value's colour
                // comes from the row's ARGB int passed to Color(Int).
                val annotated = buildAnnotatedString {
                    withStyle(SpanStyle(color = Color(0xFF008080))) { append(row.label) }
                    withStyle(
                            SpanStyle(
                                color = Color(row.valueArgb),
                                fontWeight = if (row.valueBold) FontWeight.Bold else FontWeight.Normal
                            )
                    ) { append(row.value) }
                }
                // Rows carrying a clickTag are tappable — a quick slot-action shortcut.
                val rowModifier =
                        if (row.clickTag != null) {
                            // remember keeps one tap lambda across recompositions and rebuilds it
                            // only when row, onQuickSet or the cachedBootLun instance changes.
                            val onTap = remember(row, onQuickSet, cachedBootLun) {
                                SlotActionClick(row, onQuickSet, cachedBootLun, pendingSlotAction)
                            }
                            // Taps are disabled while either a scan or a read is busy, and reading
                            // both values here re-enables the row as soon as both clear.
                            Modifier.fillMaxWidth().clickable(enabled = !scanBusy.value && !readBusy.value, onClick = onTap)
                        } else {
                            // Rows without a clickTag are neither tappable nor stretched to full
                            // width.
                            Modifier
                        }
                Text(annotated, modifier = rowModifier, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            }
            is PartitionRow.Partition -> {
                // The current match has priority over other matches. For example, index 7 with
                // currentMatchIndex 7 and 7 in matchSet gets alpha 0.35, not 0.18.
                val rowBg =
                    when {
                        currentMatchIndex != null && index == currentMatchIndex ->
                                f64Yellow.copy(alpha = 0.35f)
                        index in matchSet -> f64Yellow.copy(alpha = 0.18f)
                        else -> Color.Transparent
                    }
                // The tap lambda is cached per row and rebuilt only when the row value changes.
                val onTap = remember(row) { PartitionSelectClick(row, selectedPartition) }
                // The background is applied before the clickable and the padding, so the highlight
                // and the tap area span the full width including the 16dp inset. Only a busy scan
                // disables these taps, unlike Info rows.
                PartitionLine(
                    name = row.name,
                    range = row.range,
                    size = row.size,
                    nameColor = if (row.highlight) Color(0xFFFF6600) else cream,
                    borderColor = gray,
                    sizeColor = blue,
                    modifier = Modifier.fillMaxWidth().background(rowBg)
                        .clickable(enabled = !scanBusy.value, onClick = onTap).padding(start = 16.dp),
                    sizeSp = partitionTextSize.value.sp
                )
            }
        }
    }
}
