/*
 * Waits 1.5 seconds, then clears the refreshing flag; it must be called from a coroutine.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun resetRefreshing(refreshing: MutableState<Boolean>) {
    delay(1500.milliseconds)
    refreshing.value = false
}
