/*
 * Waits half a second, then clears the given refreshing flag.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun resetRefreshingAfterDelay(isRefreshing: MutableState<Boolean>) {
    delay(500)
    isRefreshing.value = false
}
