/*
 * Builds the settings screen, where users pick the app language and two text sizes, and holds a
 * swipe-open side menu with links to the tool screens. Language is read from and written to the
 * app-wide AppCompat locale list through LanguageManager. The text sizes come from StateFlows on
 * BleViewModel and go back through its setters. Each dropdown reports an index back to its caller,
 * which maps that index to a value. A local showMenu flag sets whether the scrim and the animated
 * menu are shown, and back presses, scrim taps, edge drags and menu navigation all change it.
 */
package com.example.f64

import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only the showMenu flag is local to this screen. The text sizes and the menu-opened-in-session
 * flag are collected from the view model, so they outlive this composable and are shared with
 * whatever else reads them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit,
    onUfsTools: () -> Unit,
    onEmmcTools: () -> Unit,
    onDiagnosticTools: () -> Unit
) {
    val titleColor = Color(0xFFFCCA4B)
    // Collected as state so the hint arrows at the right edge disappear on the next recomposition
    // after the view model records that the menu was opened.
    val menuOpenedInSession by viewModel.menuOpenedInSession.collectAsState()
    var showMenu by remember { mutableStateOf(false) }

    // Back closes an open menu first and only leaves the screen when the menu is already closed.
    // Without this check, back would skip over the menu and close the whole screen.
    BackHandler {
        if (showMenu) showMenu = false
        else onBack()
    }

    // Keyed on showMenu, so it runs again on every change of the flag. It only reports to the view
    // model when the menu has just become visible, not when it closes.
    LaunchedEffect(showMenu) {
        if (showMenu) viewModel.markMenuOpened()
    }
    // The side menu can stop the UART log here, so its stop event is collected here too.
    val context = LocalContext.current
    val uartLogs = viewModel.uartLogs.collectAsState()
    LaunchedEffect(Unit) { viewModel.uartEvents.collect(UartEventCollector(context, uartLogs)) }

    val logTextSize by viewModel.logTextSize.collectAsState()
    val partitionTextSize by viewModel.partitionTextSize.collectAsState()
    // Takes the first tag of the comma-separated app locale list, so "de-DE,en" gives "de-DE". The
    // elvis fallback keeps the value a non-null String for the comparison below.
    val currentTag = AppCompatDelegate.getApplicationLocales().toLanguageTags().split(",").firstOrNull() ?: ""
    val supportedLanguages = LanguageManager.supportedLanguages
    val languageDisplayNames = supportedLanguages.map { it.displayName }
    // The tag match ignores case. When no supported language matches, indexOfFirst returns -1, and
    // coerceAtLeast turns that into 0, so the dropdown shows the first listed language instead of
    // failing.
    val selectedLanguageIndex = supportedLanguages.indexOfFirst { it.bcp47Tag.equals(currentTag, ignoreCase = true) }.coerceAtLeast(0)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .swipeRightToDismiss(onBack)
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(R.string.settings_title), color = titleColor, fontSize = 28.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold) },
                    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = titleColor) } },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
                )
            }
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF1A1A1A))
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(BorderStroke(1.dp, Color.Gray), RoundedCornerShape(8.dp))
                        .background(Color(0xFF292929), RoundedCornerShape(8.dp)) 
                        .padding(16.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(stringResource(R.string.label_language), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The callback indexes the same supportedLanguages list that produced the
                        // display names, so a chosen position maps straight to its bcp47Tag.
                        SettingsDropdown(
                            options = languageDisplayNames,
                            selectedIndex = selectedLanguageIndex,
                            fillMaxWidth = true,
                            onOptionSelected = { idx -> LanguageManager.setLanguage(LanguageManager.supportedLanguages[idx].bcp47Tag) }
                        )

                        // indexOf returns -1 for a stored size that is not in TEXT_SIZE_OPTIONS,
                        // for example 15. Clamping makes the dropdown show the first option, while
                        // the stored value stays as it is until the user picks a size.
                        SettingsRow(label = stringResource(R.string.label_log_text_size), textColor = titleColor) {
                            SettingsDropdown(options = TEXT_SIZE_OPTIONS.map { it.toString() }, selectedIndex = TEXT_SIZE_OPTIONS.indexOf(logTextSize).coerceAtLeast(0), fillMaxWidth = false, onOptionSelected = { idx -> viewModel.setLogTextSize(TEXT_SIZE_OPTIONS[idx]) })
                        }

                        // Works like the log size row, but reads and writes the partition text
                        // size.
                        SettingsRow(label = stringResource(R.string.label_partition_text_size), textColor = titleColor) {
                            SettingsDropdown(options = TEXT_SIZE_OPTIONS.map { it.toString() }, selectedIndex = TEXT_SIZE_OPTIONS.indexOf(partitionTextSize).coerceAtLeast(0), fillMaxWidth = false, onOptionSelected = { idx -> viewModel.setPartitionTextSize(TEXT_SIZE_OPTIONS[idx]) })
                        }
                    }
                }
            }
        }

        // --- Side Menu Edge ---
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The hint arrows show only until the menu has been opened once in this session, as
            // recorded by markMenuOpened.
            if (!menuOpenedInSession) {
                Row(
                    modifier = Modifier.padding(end = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val arrowTint = Color(0xFFFFB74D).copy(alpha = 0.4f)
                    repeat(3) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowLeft,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = arrowTint
                        )
                    }
                }
            }
            // This edge tab is the drag handle that opens the menu. systemGestureExclusion asks
            // the system not to treat drags here as its own edge gestures. Keying pointerInput on
            // Unit keeps one gesture detector for the life of the element.
            Box(
                modifier = Modifier
                    .width(24.dp)
                    .height(120.dp)
                    .clip(RoundedCornerShape(topStart = 8.dp, bottomStart = 8.dp))
                    .background(Color(0xFFFFB74D).copy(alpha = 0.4f))
                    .systemGestureExclusion()
                    .pointerInput(Unit) {
                        // dragAmount is the horizontal change in pixels for each pointer event,
                        // and negative values mean leftward. The menu opens as soon as one event
                        // moves more than 10 px left, so a very slow drag made of small steps may
                        // never open it.
                        detectHorizontalDragGestures { _, dragAmount ->
                            // Show menu on LEFT drag
                            if (dragAmount < -10) {
                                showMenu = true
                            }
                        }
                    }
            )
        }

        // --- Side Menu with Scrim ---
        if (showMenu) {
            // The scrim is drawn before AnimatedVisibility, so the menu sits above it. A tap
            // anywhere outside the menu lands on the scrim and closes the menu. The scrim appears
            // and disappears at once, while the menu animates.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
                    .clickable { showMenu = false }
            )
        }

        // The offset lambdas get the menu's own width, so it slides in from fully off-screen on
        // the right and slides back out the same way.
        AnimatedVisibility(
            visible = showMenu,
            enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
            modifier = Modifier.align(Alignment.CenterEnd)
        ) {
            // Each navigation callback clears showMenu before calling the parent's handler, so the
            // menu is already closed if this screen is shown again.
            SideMenuContent(
                model = viewModel,
                onUfs = { showMenu = false; onUfsTools() },
                onEmmc = { showMenu = false; onEmmcTools() },
                onDiagnostic = { showMenu = false; onDiagnosticTools() },
                onUart = { showMenu = false }
            )
        }
    }
}

/**
 * Gives the label weight 1f so it takes up all the leftover width and pushes content to the end of
 * the row.
 */
@Composable
private fun SettingsRow(label: String, textColor: Color, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Start
        )
        content()
    }
}

/**
 * Holds only the expanded flag. The selected index is owned by the caller and comes back in as a
 * parameter once the caller's state changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsDropdown(options: List<String>, selectedIndex: Int, fillMaxWidth: Boolean, onOptionSelected: (Int) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // An index outside the options list shows empty text instead of throwing.
    val selectedText = if (selectedIndex in options.indices) options[selectedIndex] else ""
    val bgColor = Color(0xFF333333)
    
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = if (fillMaxWidth) Modifier.fillMaxWidth() else Modifier.width(120.dp)
    ) {
        // A read-only field with a no-op onValueChange, anchored as PrimaryNotEditable, so taps
        // open the menu instead of starting text input.
        OutlinedTextField(
            value = selectedText,
            onValueChange = {},
            readOnly = true,
            textStyle = TextStyle(fontSize = 16.sp),
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                focusedContainerColor = bgColor, unfocusedContainerColor = bgColor,
                focusedBorderColor = Color.Gray, unfocusedBorderColor = Color.Gray
            )
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, modifier = Modifier.background(bgColor)) {
            // onOptionSelected runs before the menu collapses. The field shows the new choice only
            // once the caller's state flows back as a new selectedIndex.
            options.forEachIndexed { index, option -> DropdownMenuItem(text = { Text(option, color = Color.White, fontSize = 16.sp) }, onClick = { onOptionSelected(index); expanded = false }) }
        }
    }
}

/**
 * These values are both the labels shown and the values stored. A stored size is mapped to a
 * dropdown position by indexOf, so only exact matches are selected.
 */
private val TEXT_SIZE_OPTIONS = listOf(10, 11, 12, 13, 14, 16, 18, 20)
