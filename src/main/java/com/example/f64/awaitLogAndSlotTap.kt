/*
 * Handles taps on the rendered log text. A double tap opens the log actions when the full log is
 * non-blank. A single tap maps the touched character to an annotation tag, and does nothing until
 * a text layout has been stored in logLayout.
 */
package com.example.f64

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

suspend fun PointerInputScope.awaitLogAndSlotTap(
    buildFullLog: () -> String,
    showLogActions: MutableState<Boolean>,
    combinedLog: AnnotatedString,
    onQuickSet: () -> Unit,
    logLayout: MutableState<TextLayoutResult?>,
    cachedBootLun: State<Int?>,
    pendingSlotAction: MutableState<String?>
) {
    detectTapGestures(
        onDoubleTap = {
            if (buildFullLog().isNotBlank()) {
                showLogActions.value = true
            }
        },
        onTap = { offset ->
            logLayout.value?.let { layout ->
                val charOffset = layout.getOffsetForPosition(offset)
                // Queries a zero-width range at the tapped offset, so only annotations covering
                // that character match, and the first of the three handled tags wins.
                val annotation = combinedLog
                    .getStringAnnotations(charOffset, charOffset)
                    .firstOrNull {
                        it.tag == BOOT_SLOT_TAG || it.tag == UFS_BOOT_LUN_TAG || it.tag == UFS_REF_CLOCK_TAG
                    }
                // A boot LUN tap sets the pending action only when the cached LUN is 1 or 2. Any
                // other value, null included, falls back to onQuickSet, and untagged taps are
                // ignored.
                when (val tag = annotation?.tag) {
                    BOOT_SLOT_TAG -> pendingSlotAction.value = tag
                    UFS_BOOT_LUN_TAG -> if (cachedBootLun.value == 1 || cachedBootLun.value == 2) pendingSlotAction.value = tag else onQuickSet()
                    UFS_REF_CLOCK_TAG -> onQuickSet()
                }
            }
        }
    )
}
