/*
 * Makes content draggable only to the right, with one remembered offset shared by the drag
 * handler, the `offset` placement and the alpha layer. Drags add to that offset. On release, the
 * content either calls `onDismiss` past a fraction of the screen width or animates back to zero.
 * Starting a new drag cancels any running return animation, so the finger and the tween never
 * write the offset at the same time.
 */
package com.example.f64

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Compose modifier that lets the content be swiped to the right to dismiss.
 *
 * The content follows the finger while dragging, fades out as it moves,
 * springs back if released early, and calls [onDismiss] once past
 * [dismissThresholdFraction] of the screen width.
 */
@Composable
fun Modifier.swipeRightToDismiss(
    onDismiss: () -> Unit,
    dismissThresholdFraction: Float = 0.6f,
    springBackDurationMillis: Int = 500
): Modifier {
    // The pixel screen width scales both the threshold and the fade; for example, 360dp at density
    // 2 gives 720px, so by default release must exceed 432px.
    val screenWidthPx = with(LocalDensity.current) {
        LocalConfiguration.current.screenWidthDp.dp.toPx()
    }
    val scope = rememberCoroutineScope()
    // Drag deltas accumulate here across recompositions.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // Running spring-back animation, cancelled when a new drag starts.
    val springBackJob = remember { mutableStateOf<Job?>(null) }
    // The detector outlives recompositions, so it reads the caller's latest callback and settings.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val currentThreshold = rememberUpdatedState(dismissThresholdFraction)
    val currentDuration = rememberUpdatedState(springBackDurationMillis)

    // The tween starts from the current offset, and its Job is stored so that `onDragStart` can
    // stop it mid-way.
    fun springBack() {
        springBackJob.value = scope.launch {
            animate(
                initialValue = offsetX.floatValue,
                targetValue = 0f,
                animationSpec = tween(durationMillis = currentDuration.value)
            ) { value, _ -> offsetX.floatValue = value }
        }
    }

    return this
        .pointerInput(screenWidthPx) {
            // Keyed on width, so the detector restarts with the new threshold when the width
            // changes.
            detectHorizontalDragGestures(
                onDragStart = {
                    springBackJob.value?.cancel()
                },
                onDragEnd = {
                    if (offsetX.floatValue > screenWidthPx * currentThreshold.value) {
                        // The offset is not reset, so the content stays displaced and mostly
                        // faded.
                        currentOnDismiss.value()
                    } else {
                        springBack()
                    }
                },
                onDragCancel = {
                    springBack()
                },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    // The content never moves left of its resting position.
                    offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceAtLeast(0f)
                }
            )
        }
        .offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }
        .graphicsLayer {
            // Fade out in proportion to how far the content has been dragged.
            alpha = (1f - (offsetX.floatValue / screenWidthPx)).coerceIn(0f, 1f)
        }
}
