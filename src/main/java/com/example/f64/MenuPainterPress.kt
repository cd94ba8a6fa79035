/*
 * Runs an endless press loop inside pointer input. Each down sets isPressed and triggers a 100 ms
 * vibration, and each release or cancel clears it. Only a real release, not a cancel, launches
 * onClick on the given scope, so the callback runs outside the pointer-handling coroutine.
 */
package com.example.f64

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun AwaitPointerEventScope.menuPainterPress(
    context: Context,
    onClick: (() -> Unit)?,
    coroutineScope: CoroutineScope,
    isPressed: MutableState<Boolean>
) {
    while (true) {
        // With requireUnconsumed = false, presses already consumed by other handlers still count.
        awaitFirstDown(requireUnconsumed = false)
        isPressed.value = true

        // The vibrator is fetched on every press: through VibratorManager from API 31, and through
        // the deprecated service before that.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        if (vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        }

        // Null when the gesture was cancelled instead of released
        val up = waitForUpOrCancellation()
        isPressed.value = false
        if (up != null && onClick != null) {
            coroutineScope.launch {
                onClick()
            }
        }
    }
}
