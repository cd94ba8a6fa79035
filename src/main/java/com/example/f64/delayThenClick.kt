/*
 * Makes sure at least 300 ms pass before onClick: an elapsed of 120 waits 180 more.
 */
package com.example.f64

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun delayThenClick(elapsed: Long, onClick: () -> Unit) {
    if (elapsed < 300) delay((300 - elapsed).milliseconds)
    onClick()
}
