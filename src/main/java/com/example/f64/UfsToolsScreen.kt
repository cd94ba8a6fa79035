/*
 * Shows the UFS tools screen, the UFS twin of EmmcToolsScreen: the connection parameters (VCC and
 * reference clock), the RX/TX invert bits of ufs_din_dout_polarity, slow read/write, auto reconnect
 * and, where the socket supports them, the SPR and CLK Booster signal boosters. Each edit copies the
 * collected settings snapshot with one field changed and passes it to viewModel.updateSettings. It
 * reuses EmmcToolsScreen's DropdownRow and UfsCheckbox, and has the same pull-to-refresh IC-search
 * overlay, right-edge strip, scrim and side menu, stacked as later children of one root Box.
 */
package com.example.f64

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UfsToolsScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit,
    onEmmcTools: () -> Unit,
    onDiagnosticTools: () -> Unit,
    onSettings: () -> Unit
) {
    val settings by viewModel.deviceSettings.collectAsState()
    val menuColor = Color(0xFFFCCA4B)
    val context = LocalContext.current
    // The eMMC VCC list by index: 68 entries in 0.05 V steps from 3.35 (index 0) down to 0.00.
    val vccValues = (0..67).map { val v = 335 - it * 5; "${v / 100}.${(v % 100).toString().padStart(2, '0')}" }
    val showMenu = remember { mutableStateOf(false) }
    BackHandler { if (showMenu.value) showMenu.value = false else onBack() }
    var showOverlay by remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val uartLogs = viewModel.uartLogs.collectAsState()
    LaunchedEffect(Unit) { viewModel.uartEvents.collect(UartEventCollector(context, uartLogs)) }
    // Clears the spinner 1.5 s after a pull sets it.
    LaunchedEffect(isRefreshing.value) { if (isRefreshing.value) resetRefreshing(isRefreshing) }

    var slowRw by remember { mutableStateOf(false) }
    val autoReconnect by viewModel.emmcAutoReconnect.collectAsState()
    val socketInfoState = viewModel.socketInfo.collectAsState()
    val socketInfo by socketInfoState
    val sprChecked = remember { mutableStateOf(false) }
    val clkBoosterChecked = remember { mutableStateOf(false) }
    // A socket without support clears its booster, so a hidden checkbox keeps no stale true.
    LaunchedEffect(socketInfo) {
        updateSprChecked(socketInfoState, sprChecked)
        updateClkBoosterChecked(socketInfoState, clkBoosterChecked)
    }

    Box(modifier = Modifier.fillMaxSize().swipeRightToDismiss(onBack)) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_ufs_tools), color = menuColor, fontSize = 28.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = menuColor) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { showOverlay = true; isRefreshing.value = true },
            modifier = Modifier.padding(padding)
        ) {
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            UfsGroup(stringResource(R.string.label_connection_parameters)) {
                DropdownRow("VCC:", vccValues, settings.ufs_vcc_val) { viewModel.updateSettings(settings.copy(ufs_vcc_val = it)) }
                // ufs_refclk holds the REF_CLOCK_ITEMS index as a Long.
                DropdownRow("R.CLOCK:", REF_CLOCK_ITEMS, settings.ufs_refclk.toInt()) { viewModel.updateSettings(settings.copy(ufs_refclk = it.toLong())) }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // RX invert is bit 0 and TX invert bit 1 of ufs_din_dout_polarity; the other bits stay,
                // masked to one byte as on the eMMC screen.
                val polarity = settings.ufs_din_dout_polarity
                UfsCheckbox(stringResource(R.string.chk_ufs_rx_invert), (polarity and 0x01) != 0) { checked ->
                    val v = if (checked) polarity or 0x01 else polarity and 0x01.inv()
                    viewModel.updateSettings(settings.copy(ufs_din_dout_polarity = v and 0xFF))
                }
                UfsCheckbox(stringResource(R.string.chk_ufs_tx_invert), (polarity and 0x02) != 0) { checked ->
                    val v = if (checked) polarity or 0x02 else polarity and 0x02.inv()
                    viewModel.updateSettings(settings.copy(ufs_din_dout_polarity = v and 0xFF))
                }
                UfsCheckbox(stringResource(R.string.chk_slow_rw_ufs), slowRw) { slowRw = it }
                UfsCheckbox(stringResource(R.string.chk_auto_reconnect), autoReconnect) { viewModel.setEmmcAutoReconnect(it) }
            }
            // The booster group shows only when the socket supports at least one booster.
            if (socketInfo.supportsSpr || socketInfo.supportsClkBooster) {
                UfsGroup(stringResource(R.string.label_signal_booster)) {
                    if (socketInfo.supportsSpr) UfsCheckbox("SPR", sprChecked.value) { sprChecked.value = it }
                    if (socketInfo.supportsClkBooster) UfsCheckbox("CLK Booster", clkBoosterChecked.value) { clkBoosterChecked.value = it }
                }
            }
        }
        }
    }

    // IC-search overlay opened by a pull; a tap on the dim area closes it.
    if (showOverlay) {
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable { showOverlay = false }.zIndex(10f),
            contentAlignment = Alignment.Center
        ) {
            Box(modifier = Modifier.size(144.dp).clickable(enabled = false) { }) {
                MenuPainterItem(R.drawable.search_ic, Color.Black, 144.dp, onClick = { showOverlay = false; viewModel.startIcSearch() })
            }
        }
    }

    SideMenuEdge(viewModel, showMenu, onEmmc = onEmmcTools, onDiagnostic = onDiagnosticTools, onSettings = onSettings)
    }
}

/** The bordered group box of the tools screens, titled in bold white. */
@Composable
private fun UfsGroup(title: String, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
            .background(Color(0xFF292929), RoundedCornerShape(8.dp))
            .padding(16.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
