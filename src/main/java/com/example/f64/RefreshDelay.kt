/*
 * Suspend lambda that waits half a second in the given scope, then clears the shared refreshing
 * flag.
 */
package com.example.f64

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class RefreshDelay(
    private val isRefreshing: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(500)
        isRefreshing.value = false
    }
}
