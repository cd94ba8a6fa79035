/*
 * The app's root composable: one BleViewModel for all screens and a plain screen state instead of a
 * navigation library. The scan screen comes first; once the view model reports a connection the home
 * screen (Diagnostic tools) opens, and from there the tools, Settings, Quick Set and JEDEC logs.
 * Every screen's back returns home, and home's back returns to the scan.
 */
package com.example.f64

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/** The screens l32App switches between. */
enum class AppScreen { Scan, Home, UfsTools, EmmcTools, Settings, QuickSet, JedecLogs }

@Composable
fun l32App() {
    val viewModel: BleViewModel = viewModel()
    var screen by remember { mutableStateOf(AppScreen.Scan) }
    val connected by viewModel.connected.collectAsState()
    // Only the change to connected opens home, so going back to the scan while connected stays there.
    LaunchedEffect(connected) { if (connected && screen == AppScreen.Scan) screen = AppScreen.Home }
    val home = { screen = AppScreen.Home }
    val ufs = { screen = AppScreen.UfsTools }
    val emmc = { screen = AppScreen.EmmcTools }
    val settings = { screen = AppScreen.Settings }
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFFCCA4B), background = Color(0xFF1A1A1A))) {
        Surface(Modifier.fillMaxSize(), color = Color(0xFF1A1A1A)) {
            when (screen) {
                AppScreen.Scan -> ScanScreen(viewModel)
                AppScreen.Home -> DiagnosticToolsScreen(
                    viewModel, onBack = { screen = AppScreen.Scan }, onUfsTools = ufs, onEmmcTools = emmc, onSettings = settings,
                    onQuickSet = { screen = AppScreen.QuickSet }, onJedecLogs = { screen = AppScreen.JedecLogs }
                )
                AppScreen.UfsTools -> UfsToolsScreen(viewModel, home, emmc, home, settings)
                AppScreen.EmmcTools -> EmmcToolsScreen(viewModel, home, ufs, home, settings)
                AppScreen.Settings -> SettingsScreen(viewModel, home, ufs, emmc, home)
                AppScreen.QuickSet -> QuickSetScreen(viewModel, home, ufs, emmc, home, settings)
                AppScreen.JedecLogs -> {
                    // JedecLogsScreen itself only has the swipe, so back is handled here.
                    BackHandler(onBack = home)
                    JedecLogsScreen(viewModel, home)
                }
            }
        }
    }
}

/**
 * The start screen: the logo and the boxes found nearby. Entering it scans once and a pull scans
 * again; a scan that cannot start shows the init error for a few seconds. A tap on a box connects.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ScanScreen(viewModel: BleViewModel) {
    val devices by viewModel.devices.collectAsState()
    val isRefreshing = remember { mutableStateOf(false) }
    val showInitError = remember { mutableStateOf(false) }
    // A scan that cannot start asks for the Bluetooth permissions, then tries once more.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        showInitError.value = !viewModel.startScan()
    }
    LaunchedEffect(Unit) {
        showInitError.value = !viewModel.startScan()
        if (showInitError.value) permissions.launch(BLE_PERMISSIONS)
    }
    // One helper clears the pull spinner half a second after a pull, the other hides the error.
    LaunchedEffect(isRefreshing.value) { if (isRefreshing.value) stopRefreshingAfterDelay(isRefreshing) }
    LaunchedEffect(showInitError.value) { hideInitErrorAfterDelay(showInitError) }
    Column(Modifier.fillMaxSize().background(Color(0xFF1A1A1A)).safeDrawingPadding(), horizontalAlignment = Alignment.CenterHorizontally) {
        Image(painterResource(R.drawable.f64_logo), contentDescription = "F64", modifier = Modifier.height(96.dp).padding(16.dp))
        if (showInitError.value) {
            Text("Bluetooth is off or unavailable", color = Color(0xFFFF6E40), fontSize = 16.sp, modifier = Modifier.padding(8.dp))
        }
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { isRefreshing.value = true; showInitError.value = !viewModel.startScan() },
            modifier = Modifier.fillMaxWidth().weight(1f)
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                scanDeviceItems(devices, Color(0xFF333333), onDeviceClick = { viewModel.connect(it) })
            }
        }
    }
}
