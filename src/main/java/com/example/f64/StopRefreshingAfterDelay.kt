/*
 * Sets the refreshing flag to false after a 500 ms pause.
 */
package com.example.f64

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun stopRefreshingAfterDelay(isRefreshing: MutableState<Boolean>) {
    delay(500)
    isRefreshing.value = false
}
