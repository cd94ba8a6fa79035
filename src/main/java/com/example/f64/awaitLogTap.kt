/*
 * Listens for double taps on a pointer input area and opens the log actions only when there is log
 * text.
 */
package com.example.f64

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.awaitLogTap(
    buildFullLog: () -> String,
    showLogActions: MutableState<Boolean>
) {
    detectTapGestures(
        onDoubleTap = {
            if (buildFullLog().isNotBlank()) {
                showLogActions.value = true
            }
        }
    )
}
