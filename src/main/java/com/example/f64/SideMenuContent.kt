/*
 * The side menu every screen slides in from the right edge: UFS tools, eMMC tools, Diagnostic
 * tools, Settings, and a UART log item that starts the log when it is stopped and stops it when it
 * runs (its picture follows model.uartRunning) before calling onUart. Each callback defaults to
 * nothing, so a screen leaves out the one that leads to itself. SideMenuEdge is the strip, scrim
 * and sliding panel that the newer screens open it with.
 */
package com.example.f64

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun SideMenuContent(
    model: BleViewModel,
    onUfs: () -> Unit = {},
    onEmmc: () -> Unit = {},
    onDiagnostic: () -> Unit = {},
    onSettings: () -> Unit = {},
    onUart: () -> Unit = {}
) {
    val uartRunning by model.uartRunning.collectAsState()
    val pressTint = Color(0xFFFCCA4B)
    Column(
        modifier = Modifier
            .background(Color(0xFF292929), RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MenuPainterItem(R.drawable.ufs_ic, pressTint, 48.dp, stringResource(R.string.label_ufs_tools), onUfs)
        MenuPainterItem(R.drawable.emmc_ic, pressTint, 48.dp, stringResource(R.string.label_emmc_tools), onEmmc)
        MenuPainterItem(R.drawable.diagnostic, pressTint, 48.dp, stringResource(R.string.label_diagnostic_tools), onDiagnostic)
        MenuPainterItem(R.drawable.cog_animate, pressTint, 48.dp, stringResource(R.string.settings_title), onSettings)
        // Reads the running flag at tap time through the collected value of this composition.
        MenuPainterItem(
            if (uartRunning) R.drawable.stop else R.drawable.start, pressTint, 48.dp,
            if (uartRunning) "Stop UART log" else "Start UART log"
        ) {
            if (uartRunning) model.stopUart() else model.startUart()
            onUart()
        }
    }
}

/**
 * A screen's way into the side menu, drawn last in its root Box: the right-edge strip (with hint
 * arrows until the menu has been opened once in the session) that a leftward drag of more than
 * 10 px in one event opens, the dimming scrim that closes it, and the sliding menu, whose every
 * item closes it first.
 */
@Composable
fun BoxScope.SideMenuEdge(
    model: BleViewModel,
    showMenu: MutableState<Boolean>,
    onUfs: () -> Unit = {},
    onEmmc: () -> Unit = {},
    onDiagnostic: () -> Unit = {},
    onSettings: () -> Unit = {}
) {
    val menuOpenedInSession by model.menuOpenedInSession.collectAsState()
    LaunchedEffect(showMenu.value) { if (showMenu.value) model.markMenuOpened() }
    Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
        if (!menuOpenedInSession) {
            Row(modifier = Modifier.padding(end = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                repeat(3) { Icon(Icons.Default.KeyboardArrowLeft, null, modifier = Modifier.size(24.dp), tint = Color(0xFFFFB74D).copy(alpha = 0.4f)) }
            }
        }
        Box(
            modifier = Modifier.width(24.dp).height(120.dp)
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Color(0xFFFFB74D).copy(alpha = 0.4f))
                .systemGestureExclusion()
                .pointerInput(Unit) { detectHorizontalDragGestures { _, amount -> if (amount < -10f) showMenu.value = true } }
        )
    }
    if (showMenu.value) {
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable { showMenu.value = false })
    }
    AnimatedVisibility(
        visible = showMenu.value,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it } + fadeIn(),
        exit = slideOutHorizontally { it } + fadeOut()
    ) {
        SideMenuContent(
            model,
            onUfs = { showMenu.value = false; onUfs() },
            onEmmc = { showMenu.value = false; onEmmc() },
            onDiagnostic = { showMenu.value = false; onDiagnostic() },
            onSettings = { showMenu.value = false; onSettings() },
            onUart = { showMenu.value = false }
        )
    }
}
