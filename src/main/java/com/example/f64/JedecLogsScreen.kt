/*
 * Shows the raw JEDEC dump from BleViewModel as scrollable monospaced light text on a black
 * background, sized by the view model's log text size. The three collected state values make the
 * screen recompose whenever a dump or the text size changes, and a right swipe anywhere on it
 * calls onBack.
 */
package com.example.f64

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JedecLogsScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit
) {
    // Each collectAsState subscribes while this composable is on screen, so a new emission redraws
    // the text without any manual refresh.
    val ufsRawDump by viewModel.ufsRawDump.collectAsState()
    val emmcRawDump by viewModel.emmcRawDump.collectAsState()
    val logTextSize by viewModel.logTextSize.collectAsState()

    // The swipe modifier sits on the outer Box so the gesture covers the top bar as well as the
    // log area.
    Box(modifier = Modifier.fillMaxSize().swipeRightToDismiss(onDismiss = onBack)) {
        Scaffold(
            topBar = { TopAppBar(title = { Text("JEDEC Logs") }) }
        ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()
                .background(Color.Black)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The UFS dump wins whenever it is non-null; the eMMC dump is used only when UFS is
            // null, and an empty string shows when both are null. Turning CRLF into LF leaves one
            // newline per break, so "a\r\nb" becomes "a\nb".
            val rawText = (ufsRawDump ?: emmcRawDump ?: "").replace("\r\n", "\n")
            // Line height is the font size plus 3 sp, so a size of 12 gives 15 sp lines and the
            // spacing scales with the user's size setting.
            Text(
                text = rawText,
                color = Color(0xFFFFFBF0),
                fontSize = logTextSize.sp,
                fontFamily = FontFamily.Monospace,
                style = TextStyle(lineHeight = (logTextSize + 3).sp)
            )
        }
    }
    }
}
