/*
 * Renders the Quick Set screen, where a few device attributes and one flag are shown as dropdowns
 * and changed through the view model. On entry it asks the view model to load the current values,
 * then redraws from the quickSetState flow and shows each toastEvents message as a short Toast. A
 * write marks its IDN as busy: that row shows a spinner and every row is disabled until busyIdn is
 * null again. A drag on the right-edge handle opens a side menu, which back, a tap on the dim
 * backdrop or any menu action closes.
 */
package com.example.f64

import android.widget.Toast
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickSetScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit,
    onUfsTools: () -> Unit,
    onEmmcTools: () -> Unit,
    onDiagnosticTools: () -> Unit,
    onSettings: () -> Unit
) {
    // Shared accent for the title, the back icon, the row labels and the loading spinners.
    val accent = Color(0xFFFCCA4B)
    val context = LocalContext.current
    // Sixteen labels, "Level 0" to "Level 15", so the selected index is the level value itself.
    val levelItems = (0..15).map { "Level $it" }
    // Index 0 is off and index 1 is on; the Purge Enable row depends on this order.
    val enabledItems = listOf("Not Enabled", "Enabled")

    val state by viewModel.quickSetState.collectAsState()
    val menuOpenedInSession by viewModel.menuOpenedInSession.collectAsState()
    var showMenu by remember { mutableStateOf(false) }

    // Back closes the side menu first, otherwise leaves the screen
    BackHandler { if (showMenu) showMenu = false else onBack() }

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadQuickSetAttributes() }
    LaunchedEffect(Unit) {
        // This collection lasts as long as the screen is composed; messages sent after it leaves
        // are not shown here.
        viewModel.toastEvents.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
    // The side menu can stop the UART log here, so its stop event is collected here too.
    val uartLogs = viewModel.uartLogs.collectAsState()
    LaunchedEffect(Unit) { viewModel.uartEvents.collect(UartEventCollector(context, uartLogs)) }
    // Reruns each time showMenu changes but only reports the true case, so the hint arrows
    // disappear after the first opening in a session.
    LaunchedEffect(showMenu) { if (showMenu) viewModel.markMenuOpened() }

    // The Box children are stacked in order: content, edge handle, backdrop, then menu, so each
    // later layer draws over the earlier ones.
    Box(modifier = Modifier.fillMaxSize().swipeRightToDismiss(onBack)) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(R.string.title_quick_set),
                        color = accent,
                        fontSize = 28.sp,
                        fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = accent)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)).padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
                // busyIdn holds the IDN of the write in progress, or null when no write is
                // running.
                val busy = state.busyIdn
                // Passed as the enabled flag to every row, so one running write locks all
                // dropdowns, not only its own.
                val idle = busy == null

                // Attributes group
                Box(Modifier.fillMaxWidth().border(BorderStroke(1.dp, Color.Gray), RoundedCornerShape(8.dp)).background(Color(0xFF292929), RoundedCornerShape(8.dp)).padding(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Attributes", modifier = Modifier.offset(y = 2.dp).background(Color(0xFF292929)).padding(horizontal = 4.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The number compared with busy must match the IDN given to
                        // writeUfsAttribute, or the spinner appears on the wrong row; here both
                        // are 0.
                        QuickSetDropdownRow("Boot LUN:", BOOT_LUN_ITEMS, state.bootLunEn, busy == 0, idle) {
                            viewModel.writeUfsAttribute(0, it, "bBootLunEn")
                        }
                        // Same pairing rule with IDN 10.
                        QuickSetDropdownRow("R.CLOCK:", REF_CLOCK_ITEMS, state.refClkFreq, busy == 10, idle) {
                            viewModel.writeUfsAttribute(10, it, "bRefClkFreq")
                        }
                        // Same pairing rule with IDN 3; the chosen index 0–15 is written directly
                        // as the level.
                        QuickSetDropdownRow("Active ICC Level:", levelItems, state.activeIccLevel, busy == 3, idle) {
                            viewModel.writeUfsAttribute(3, it, "bActiveICCLevel")
                        }
                    }
                }

                // Flags group
                Box(Modifier.fillMaxWidth().border(BorderStroke(1.dp, Color.Gray), RoundedCornerShape(8.dp)).background(Color(0xFF292929), RoundedCornerShape(8.dp)).padding(16.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Flags", modifier = Modifier.offset(y = 2.dp).background(Color(0xFF292929)).padding(horizontal = 4.dp), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // Purge uses two separate calls: choosing index 1 sets flag 6, and
                        // choosing index 0 goes through setPurgeEnableOff instead of a flag write.
                        QuickSetDropdownRow("Purge Enable:", enabledItems, state.purgeEnable, busy == 6, idle) {
                            if (it == 1) viewModel.setUfsFlag(6, "fPurgeEnable")
                            else viewModel.setPurgeEnableOff()
                        }
                    }
                }
        }
    }

    // Swipe zone on the right edge that opens the side menu
    Box(modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
        // menuOpenedInSession comes from the view model, not from this screen's remember, so the
        // hint state lives as long as the view model holds it.
        if (!menuOpenedInSession) {
            // Hint arrows, hidden once the menu has been opened in this session
            Row(modifier = Modifier.padding(end = 16.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Uses the same translucent orange as the drag handle so the arrows read as
                // pointing at it.
                val arrowColor = Color(0xFFFFB74D).copy(alpha = 0.4f)
                repeat(3) {
                    Icon(Icons.Filled.KeyboardArrowLeft, null, modifier = Modifier.size(24.dp), tint = arrowColor)
                }
            }
        }

        // The visible handle is the only area that reacts to the opening drag; the hint arrows
        // beside it are not touch targets.
        Box(
            modifier = Modifier
                .width(24.dp).height(120.dp)
                .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                .background(Color(0xFFFFB74D).copy(alpha = 0.4f))
                .systemGestureExclusion()
                .pointerInput(Unit) { detectHorizontalDragGestures { _, dragAmount -> if (dragAmount < -10f) showMenu = true } }
        )
    }

    if (showMenu) {
        // Translucent backdrop over the screen and handle; tapping it closes the menu, and it also
        // takes touches so the content below cannot be used while the menu is open.
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)).clickable { showMenu = false })
    }

    AnimatedVisibility(
        visible = showMenu,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
        exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
    ) {
        // Every navigation callback first sets showMenu to false and then navigates; the last one
        // only closes the menu.
        SideMenuContent(
            viewModel,
            { showMenu = false; onUfsTools() },
            { showMenu = false; onEmmcTools() },
            { showMenu = false; onDiagnosticTools() },
            { showMenu = false; onSettings() },
            { showMenu = false }
        )
    }
    }
}

/**
 * Right-aligned row with the label, a fixed 40 dp gap and the dropdown; it passes every argument
 * on unchanged.
 */
@Composable
private fun QuickSetDropdownRow(label: String, items: List<String>, selected: Int?, isLoading: Boolean, enabled: Boolean, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFFFCCA4B), fontSize = 16.8.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
        Spacer(Modifier.width(40.dp))
        QuickSetDropdown(items, selected, isLoading, enabled, onSelect)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuickSetDropdown(items: List<String>, selected: Int?, isLoading: Boolean, enabled: Boolean, onSelect: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // Shows an empty field while the value is still unknown (null) or outside the list; for
    // example, a selected value of 16 with the 16 level items shows blank instead of throwing.
    val label = if (selected != null && items.indices.contains(selected)) items[selected] else ""

    ExposedDropdownMenuBox(
        expanded = expanded && enabled,
        onExpandedChange = { if (enabled) expanded = it },
        modifier = Modifier.width(140.dp)
    ) {
        // Removes the minimum touch-target padding so the field can be 46 dp tall instead of being
        // padded out.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
            OutlinedTextField(
                value = label,
                onValueChange = {},
                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).height(46.dp),
                readOnly = true,
                textStyle = TextStyle(fontSize = 14.sp),
                trailingIcon = {
                    if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFFFCCA4B), strokeWidth = 2.dp)
                    else ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                    focusedContainerColor = Color(0xFF333333), unfocusedContainerColor = Color(0xFF333333),
                    focusedBorderColor = Color.Gray, unfocusedBorderColor = Color.Gray
                )
            )
        }
        ExposedDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            modifier = Modifier.background(Color(0xFF333333))
        ) {
            items.forEachIndexed { i, item ->
                DropdownMenuItem(text = { Text(item, color = Color.White, fontSize = 14.sp) }, onClick = { onSelect(i); expanded = false })
            }
        }
    }
}
