/*
 * Waits half a second, then sets the shared refreshing flag back to false.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun resetRefreshingAfterDelay(isRefreshing: MutableState<Boolean>) {
    delay(500.milliseconds)
    isRefreshing.value = false
}
