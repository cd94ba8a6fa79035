/*
 * Clears the init-error flag three seconds later, but only if it is currently set.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun hideInitErrorAfterDelay(showInitError: MutableState<Boolean>) {
    if (showInitError.value) {
        delay(3000)
        showInitError.value = false
    }
}
