/*
 * Shows the eMMC tools screen, in which dropdowns and checkboxes edit the device settings held by
 * BleViewModel, a pull-to-refresh opens an IC-search overlay, and a strip on the right edge opens
 * a side menu. Settings arrive as collected state, and each edit copies the current snapshot with
 * one field changed and passes it to viewModel.updateSettings, so the screen redraws from whatever
 * value the view model emits next. Some checkboxes are bits packed into integer settings fields,
 * while others are plain local state. The overlay, strip, scrim and menu are later children of one
 * root Box, so they draw above the Scaffold in that order.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmmcToolsScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit,
    onUfsTools: () -> Unit,
    onDiagnosticTools: () -> Unit,
    onSettings: () -> Unit
) {
    // Snapshot that every edit below copies; an edit made before a new value is collected builds
    // on this older snapshot.
    val settings by viewModel.deviceSettings.collectAsState()
    val menuColor = Color(0xFFFCCA4B)
    val context = LocalContext.current

    // Dropdown labels only; settings store the chosen index. There are 68 entries in 0.05 V steps
    // going down, so index 0 is 3.35 and index 67 is 0.00 (3.35 - 67 * 0.05).
    val vccValues = listOf(
        "3.35", "3.30", "3.25", "3.20", "3.15", "3.10", "3.05",
        "3.00", "2.95", "2.90", "2.85", "2.80",
        "2.75", "2.70", "2.65", "2.60", "2.55", "2.50",
        "2.45", "2.40", "2.35", "2.30", "2.25", "2.20", "2.15",
        "2.10", "2.05", "2.00", "1.95", "1.90", "1.85", "1.80",
        "1.75", "1.70", "1.65", "1.60", "1.55", "1.50",
        "1.45", "1.40", "1.35", "1.30", "1.25", "1.20",
        "1.15", "1.10", "1.05", "1.00", "0.95", "0.90",
        "0.85", "0.80", "0.75", "0.70", "0.65", "0.60",
        "0.55", "0.50", "0.45", "0.40", "0.35", "0.30",
        "0.25", "0.20", "0.15", "0.10", "0.05",
        "0.00"
    )

    // 31 entries in 0.05 V steps: index 0 is 2.50 and index 30 is 1.00 (2.50 - 30 * 0.05).
    val vccqValues = listOf(
        "2.50", "2.45", "2.40", "2.35", "2.30", "2.25", "2.20",
        "2.15", "2.10", "2.05", "2.00", "1.95", "1.90", "1.85", "1.80",
        "1.75", "1.70", "1.65", "1.60", "1.55", "1.50", "1.45",
        "1.40", "1.35", "1.30", "1.25", "1.20", "1.15", "1.10", "1.05",
        "1.00"
    )

    // Each entry doubles the one before, so index 0 is 1.625 MHz and index 7 is 208 MHz (1.625 *
    // 2^7).
    val clockValues = listOf(
        "1.625 MHz",
        "3.25 MHz",
        "6.5 MHz", 
        "13 MHz",
        "26 MHz",
        "52 MHz", 
        "104 MHz",
        "208 MHz"
    )
    // Side menu state
    val menuOpenedInSession by viewModel.menuOpenedInSession.collectAsState()
    // Drives the drag strip, the dimming scrim and the animated side menu together.
    var showMenu by remember { mutableStateOf(false) }

    // Back first closes an open side menu and only leaves the screen when the menu is already
    // closed.
    BackHandler {
        if (showMenu) showMenu = false else onBack()
    }

    // Set by a pull-to-refresh; cleared by tapping the dim area or the search item.
    var showOverlay by remember { mutableStateOf(false) }
    // Pull-to-refresh
    var isRefreshing by remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()
    val scope = rememberCoroutineScope()
    val uartLogs = viewModel.uartLogs.collectAsState()

    LaunchedEffect(Unit) {
        viewModel.uartEvents.collect(UartEventCollector(context, uartLogs))
    }

    // Force emmc_skip_detect=0, emmc_vcc_on_delay=200
    LaunchedEffect(Unit) {
        // Reads .value directly because this effect runs once on entering the screen and needs the
        // value current at that moment, not a later recomposition's snapshot.
        val s = viewModel.deviceSettings.value
        // Writes only when one of the two fields differs, so entering the screen with the required
        // values already set sends no update.
        if (s.emmc_skip_detect != 0 || s.emmc_vcc_on_delay != 200) {
            viewModel.updateSettings(s.copy(emmc_skip_detect = 0, emmc_vcc_on_delay = 200))
        }
    }

    // Mark menu opened
    LaunchedEffect(showMenu) {
        // Runs each time the menu opens; the hint arrows below depend on menuOpenedInSession.
        if (showMenu) viewModel.markMenuOpened()
    }

    // Reset the refresh indicator after a short delay
    LaunchedEffect(isRefreshing) {
        // Clears the spinner 1.5 s after any change of isRefreshing to true, whatever set it.
        if (isRefreshing) {
            delay(1500)
            isRefreshing = false
        }
    }

    // Root container; children declared later draw on top, which gives the overlay, strip and menu
    // their stacking over the Scaffold.
    Box(modifier = Modifier.fillMaxSize().swipeRightToDismiss(onBack)) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.label_emmc_tools),
                        color = menuColor,
                        fontSize = 28.sp,
                        fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back",
                            tint = menuColor
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black
                )
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                showOverlay = true
                isRefreshing = true
                scope.launch {
                    delay(1500)
                    isRefreshing = false
                }
            },
            modifier = Modifier.padding(padding),
            state = pullState
        ) {
        // The vertically scrolling column supplies the nested scroll that PullToRefreshBox watches
        // to detect the pull.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A1A))
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
        // ── Parameters Box ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
                .background(Color(0xFF292929), RoundedCornerShape(8.dp))
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    stringResource(R.string.label_connection_parameters),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.offset(y = 2.dp).background(Color(0xFF292929)).padding(horizontal = 4.dp)
                )
                // selectedIndex and the stored value are both indices into vccValues, e.g.
                // choosing "3.30" stores 1.
                DropdownRow("VCC:", vccValues, settings.emmc_vcc_val) { viewModel.updateSettings(settings.copy(emmc_vcc_val = it)) }
                // One choice writes both emmc_vccq_val_init and emmc_vccq_val_hs, so the two fields
                // always leave this screen equal.
                DropdownRow("VCCQ:", vccqValues, settings.emmc_vccq_val_init) { viewModel.updateSettings(settings.copy(emmc_vccq_val_init = it, emmc_vccq_val_hs = it)) }
                // Stores the clock index, e.g. "52 MHz" stores 5.
                DropdownRow("CLOCK:", clockValues, settings.emmc_clk_post) { viewModel.updateSettings(settings.copy(emmc_clk_post = it)) }
            }
        }

        // Remembered only within this composition, so it returns to unchecked whenever the screen
        // is recreated.
        var slowRw by remember { mutableStateOf(false) }
        val autoReconnect by viewModel.emmcAutoReconnect.collectAsState()
        // Both modes are read from bit 0 of their fields; the other bits of those fields are not
        // shown here.
        val ispMode = (settings.emmc_data_width and 0x01) != 0
        val bootMode = (settings.emmc_sam_boot and 0x01) != 0
        val socketInfo by viewModel.socketInfo.collectAsState()
        var sprEnabled by remember { mutableStateOf(false) }
        var clkBoosterEnabled by remember { mutableStateOf(false) }

        // Clears the local flag when the socket stops reporting support, so a hidden checkbox
        // cannot keep a stale true.
        LaunchedEffect(socketInfo.supportsSpr) {
            if (!socketInfo.supportsSpr) sprEnabled = false
        }
        LaunchedEffect(socketInfo.supportsClkBooster) {
            if (!socketInfo.supportsClkBooster) clkBoosterEnabled = false
        }

        // The first four checkboxes always show; SPR and CLK Booster appear only when socketInfo
        // reports support.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            UfsCheckbox(stringResource(R.string.chk_slow_rw_emmc), slowRw) { slowRw = it }
            // Sets or clears only bit 0 and keeps the low byte, e.g. 0x04 checked gives 0x05 and
            // 0x05 unchecked gives 0x04. The 0xFF mask drops the high bits that 0x01.inv() leaves
            // set.
            UfsCheckbox("ISP Mode", ispMode) { checked ->
                val v = if (checked) settings.emmc_data_width or 0x01 else settings.emmc_data_width and 0x01.inv()
                viewModel.updateSettings(settings.copy(emmc_data_width = v and 0xFF))
            }
            // Same bit-0 set or clear as ISP Mode, applied to emmc_sam_boot and masked to one
            // byte.
            UfsCheckbox("Boot Mode", bootMode) { checked ->
                val v = if (checked) settings.emmc_sam_boot or 0x01 else settings.emmc_sam_boot and 0x01.inv()
                viewModel.updateSettings(settings.copy(emmc_sam_boot = v and 0xFF))
            }
            // Goes through a separate view-model setter rather than a settings copy.
            UfsCheckbox(stringResource(R.string.chk_auto_reconnect), autoReconnect) { viewModel.setEmmcAutoReconnect(it) }
            // SPR checkbox (if supported)
            if (socketInfo.supportsSpr) {
                UfsCheckbox("SPR", sprEnabled) { sprEnabled = it }
            }
            // CLK Booster checkbox (if supported)
            if (socketInfo.supportsClkBooster) {
                UfsCheckbox("CLK Booster", clkBoosterEnabled) { clkBoosterEnabled = it }
            }
        }
        }
        }
    }

    // ── Semi-transparent overlay + IC search (shown on pull refresh) ──
    if (showOverlay) {
        // Full-screen dim layer; a tap anywhere on it closes the overlay, and zIndex lifts it
        // above the strip and menu declared after it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { showOverlay = false }
                .zIndex(10f),
            contentAlignment = Alignment.Center
        ) {
            // Fixed 144 dp box that holds the search item in the centre of the dim layer.
            Box(
                modifier = Modifier
                    .size(144.dp)
                    .clickable(enabled = false) { },
                contentAlignment = Alignment.TopStart
            ) {
                // Hides the overlay before starting the IC search.
                MenuPainterItem(R.drawable.search_ic, Color.Black, 144.dp, onClick = { showOverlay = false; viewModel.startIcSearch() })
            }
        }
    }

    // ── Side Swipe Strip (24x120dp, center end) ──
    Box(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight(),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The arrow hint shows only while menuOpenedInSession is false.
        if (!menuOpenedInSession) {
            Row(
                modifier = Modifier.padding(end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val arrowColor = Color(0xFFFFB74D).copy(alpha = 0.4f)
                // Three left-pointing arrows hint that the strip is dragged leftward.
                repeat(3) {
                    Icon(
                        Icons.Default.KeyboardArrowLeft,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = arrowColor
                    )
                }
            }
        }
        // Drag handle on the right edge; systemGestureExclusion keeps the system edge gesture from
        // taking drags on it.
        Box(
            modifier = Modifier
                .width(24.dp)
                .height(120.dp)
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Color(0xFFFFB74D).copy(alpha = 0.4f))
                .systemGestureExclusion()
                .pointerInput(Unit) {
                    // Opens the menu as soon as one drag event moves more than 10 px to the left;
                    // rightward or smaller moves are ignored.
                    detectHorizontalDragGestures { _, amount ->
                        if (amount < -10f) showMenu = true
                    }
                }
        )
    }

    // ── Side Menu Panel (top-level overlay) ──
    if (showMenu) {
        // Scrim behind the menu; tapping it closes the menu.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable { showMenu = false }
        )
    }

    // Slides in/out smoothly like drawer
    AnimatedVisibility(
        visible = showMenu,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it } + fadeIn(),
        exit = slideOutHorizontally { it } + fadeOut()
    ) {
        // Every callback closes the menu before navigating, so the menu is already shut on
        // returning to this screen.
        SideMenuContent(
            model = viewModel,
            onSettings = { showMenu = false; onSettings() },
            onUfs = { showMenu = false; onUfsTools() },
            onDiagnostic = { showMenu = false; onDiagnosticTools() },
            onUart = { showMenu = false }
        )
    }
    }
}

/**
 * Label, a 40 dp gap, then the dropdown, pushed to the row's end so the dropdowns of all rows line
 * up on the right.
 */
@Composable
internal fun DropdownRow(
    label: String,
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.End
    ) {
        Text(
            text = label,
            color = Color(0xFFFCCA4B),
            fontSize = 16.8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End
        )
        Spacer(Modifier.width(40.dp))
        UfsDropdown(options, selectedIndex, onSelect)
    }
}

/**
 * Read-only dropdown that reports the chosen index rather than the text, and keeps its open/closed
 * state locally.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun UfsDropdown(
    options: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Clamps the stored index into range, e.g. 9 with 8 options shows index 7 and -1 shows index
    // 0. With an empty list the range becomes 0..0 and the field shows "".
    val safeIndex = selectedIndex.coerceIn(0, options.lastIndex.coerceAtLeast(0))
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = Modifier.width(140.dp)
    ) {
        // A zero minimum touch size keeps the field at its 46 dp height instead of enlarging it to
        // the Material minimum.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides 0.dp
        ) {
            // Read-only with a no-op onValueChange; the PrimaryNotEditable anchor makes a tap on
            // the field open the menu.
            OutlinedTextField(
                value = if (options.isNotEmpty()) options[safeIndex] else "",
                onValueChange = { },
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).height(46.dp),
                readOnly = true,
                textStyle = TextStyle(fontSize = 14.sp),
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF333333),
                    unfocusedContainerColor = Color(0xFF333333),
                    focusedBorderColor = Color.Gray,
                    unfocusedBorderColor = Color.Gray
                )
            )
        }
        // Picking an item sends its index to onSelect and then closes the menu; dismissing without
        // a pick changes nothing.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color(0xFF333333))
        ) {
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option, color = Color.White, fontSize = 14.sp) },
                    onClick = { onSelect(index); expanded = false }
                )
            }
        }
    }
}

/**
 * color tints only the label text; the box colours are fixed below.
 */
@Composable
internal fun UfsCheckbox(label: String, checked: Boolean, color: Color = Color(0xFF00BCD4), onCheckedChange: (Boolean) -> Unit) {
    // Tapping the row sends the inverse of checked, and the Checkbox sends its own new value, so
    // both routes reach the same callback.
    Row(
        modifier = Modifier.clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = Color(0xFFFCCA4B),
                uncheckedColor = Color.Gray,
                checkmarkColor = Color.Black
            )
        )
        // An empty label shows just the box.
        if (label.isNotEmpty()) {
            Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
