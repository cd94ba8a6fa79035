/*
 * The side menu every screen slides in from the right edge: UFS tools, eMMC tools, Diagnostic
 * tools, Settings, and a UART log item that starts the log when it is stopped and stops it when it
 * runs (its picture follows model.uartRunning) before calling onUart. Each callback defaults to
 * nothing, so a screen leaves out the one that leads to itself.
 */
package com.example.f64

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
