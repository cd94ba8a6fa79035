/*
 * One tappable picture of the side menu and the IC-search overlay. While a finger is down
 * (menuPainterPress sets isPressed) the picture shrinks a little and takes the given colour as a
 * tint; a release on it runs onClick. An optional label under the picture names the action where the
 * art has no words, and doubles as the picture's content description.
 */
package com.example.f64

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun MenuPainterItem(@DrawableRes id: Int, color: Color, size: Dp, label: String? = null, onClick: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isPressed = remember { mutableStateOf(false) }
    // The press loop runs for the item's lifetime and always calls the latest onClick.
    val currentOnClick by rememberUpdatedState(onClick)
    Column(
        modifier = Modifier
            .width(size)
            .scale(if (isPressed.value) 0.9f else 1f)
            .pointerInput(Unit) { awaitPointerEventScope { menuPainterPress(context, { currentOnClick() }, scope, isPressed) } },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painterResource(id),
            contentDescription = label,
            modifier = Modifier.size(size),
            colorFilter = if (isPressed.value) ColorFilter.tint(color.copy(alpha = 0.4f), BlendMode.SrcAtop) else null
        )
        if (label != null) {
            Text(label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}
