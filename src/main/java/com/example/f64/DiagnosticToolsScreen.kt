/*
 * The home screen ("Diagnostic tools"): IC search, Quick Set and JEDEC logs buttons, the log and the
 * partition explorer. The log joins uartLogs into one AnnotatedString that keeps the BOOT_SLOT,
 * UFS_BOOT_LUN and UFS_REF_CLOCK annotations; awaitLogAndSlotTap turns a double tap into the
 * copy/clear actions and a tap on a tagged span into a pending slot action or Quick Set. The explorer
 * shows the scan phase, a search that highlights matching partitions, and the rows drawn by
 * PartitionRowItem. A tapped partition opens read/write/erase, a running operation shows its progress
 * with a cancel, and a pending slot action asks for confirmation. The right-edge strip opens the side
 * menu as on the other screens.
 */
package com.example.f64

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DiagnosticToolsScreen(
    viewModel: BleViewModel,
    onBack: () -> Unit,
    onUfsTools: () -> Unit,
    onEmmcTools: () -> Unit,
    onSettings: () -> Unit,
    onQuickSet: () -> Unit,
    onJedecLogs: () -> Unit
) {
    val f64Yellow = Color(0xFFFCCA4B)
    val cream = Color(0xFFFFFBF0)
    val context = LocalContext.current
    val showMenu = remember { mutableStateOf(false) }
    BackHandler { if (showMenu.value) showMenu.value = false else onBack() }

    // Log: one line per entry, annotations kept by append(AnnotatedString).
    val uartLogs = viewModel.uartLogs.collectAsState()
    val combinedLog = remember(uartLogs.value) {
        buildAnnotatedString { uartLogs.value.forEachIndexed { i, line -> if (i > 0) append("\n"); append(line) } }
    }
    val logTextSize by viewModel.logTextSize.collectAsState()
    val bootLun = viewModel.bootLun.collectAsState()
    val showLogActions = remember { mutableStateOf(false) }
    val logLayout = remember { mutableStateOf<TextLayoutResult?>(null) }
    val pendingSlotAction = remember { mutableStateOf<String?>(null) }

    // Partition explorer state.
    // A plain value, so the LazyColumn's count, keys and rows all come from one list.
    val rows = viewModel.partitionRows.collectAsState().value
    val scanStatus by viewModel.scanStatus.collectAsState()
    val scanBusy = viewModel.scanBusy.collectAsState()
    val partitionOpState = viewModel.partitionOp.collectAsState()
    val partitionOp by partitionOpState
    val readBusy = remember { derivedStateOf { partitionOpState.value != null } }
    val partitionTextSizeState = viewModel.partitionTextSize.collectAsState()
    val partitionTextSize = remember { derivedStateOf { partitionTextSizeState.value.toFloat() } }
    val selectedPartition = remember { mutableStateOf<PartitionRow.Partition?>(null) }
    var writeTarget by remember { mutableStateOf<PartitionRow.Partition?>(null) }
    var writeUri by remember { mutableStateOf<Uri?>(null) }
    var eraseTarget by remember { mutableStateOf<PartitionRow.Partition?>(null) }
    var query by remember { mutableStateOf("") }
    // Indices of the partition rows whose name holds the query, ignoring case; the first is current.
    val matchSet = remember(query, rows) {
        if (query.isBlank()) emptySet()
        else rows.indices.filter { (rows[it] as? PartitionRow.Partition)?.name?.contains(query, ignoreCase = true) == true }.toSet()
    }
    val currentMatchIndex = matchSet.minOrNull()
    val listState = rememberLazyListState()
    LaunchedEffect(currentMatchIndex) { currentMatchIndex?.let { listState.animateScrollToItem(it) } }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) writeTarget = null else writeUri = uri
    }

    LaunchedEffect(Unit) { viewModel.readEvents.collect(ReadEventCollector(context, selectedPartition)) }
    LaunchedEffect(Unit) { viewModel.toastEvents.collect(ToastCollector(context)) }
    LaunchedEffect(Unit) { viewModel.uartEvents.collect(UartEventCollector(context, uartLogs)) }

    val partitionRowItem = PartitionRowItem(
        rows, cream, Color.Gray, Color(0xFF3FCAFC), onQuickSet, bootLun, currentMatchIndex, f64Yellow, matchSet,
        partitionTextSize, scanBusy, readBusy, pendingSlotAction, Color(0xFF008080), Color(0xFF3FCAFC), Color(0xFFFF9800),
        selectedPartition
    )
    val rowKey = ItemKeyLambda({ i, r -> "$i:$r" }, rows)

    Box(modifier = Modifier.fillMaxSize().swipeRightToDismiss(onBack)) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.label_diagnostic_tools), color = f64Yellow, fontSize = 28.sp, fontStyle = FontStyle.Italic, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = f64Yellow) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black)
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().background(Color(0xFF1A1A1A)).padding(padding).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                MenuPainterItem(R.drawable.search_ic, Color.Black, 48.dp, "IC Search") { viewModel.startIcSearch() }
                Button(onClick = onQuickSet) { Text(stringResource(R.string.btn_quick_set)) }
                Button(onClick = onJedecLogs) { Text(stringResource(R.string.title_jedec_logs)) }
            }
            // The log, scrolled on its own; the layout is kept for awaitLogAndSlotTap's offset lookup.
            Box(
                Modifier.fillMaxWidth().weight(1f).border(1.dp, Color.Gray, RoundedCornerShape(8.dp))
                    .background(Color.Black, RoundedCornerShape(8.dp)).padding(8.dp).verticalScroll(rememberScrollState())
            ) {
                Text(
                    combinedLog,
                    modifier = Modifier.fillMaxWidth().testTag("log").pointerInput(combinedLog) {
                        awaitLogAndSlotTap(
                            buildFullLog = { combinedLog.text }, showLogActions, combinedLog, onQuickSet, logLayout,
                            cachedBootLun = bootLun, pendingSlotAction
                        )
                    },
                    color = cream, fontSize = logTextSize.sp, fontFamily = FontFamily.Monospace,
                    onTextLayout = { logLayout.value = it }
                )
            }
            Text(stringResource(R.string.label_partition_explorer), color = f64Yellow, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val statusText = when (val s = scanStatus) {
                null -> null
                PartitionScanStatus.ReadingAndroidInfo -> stringResource(R.string.status_reading_android_info)
                PartitionScanStatus.ReadingBootSlot -> stringResource(R.string.status_reading_boot_slot)
                PartitionScanStatus.ReadingPartitionTables -> stringResource(R.string.status_reading_partition_tables)
                is PartitionScanStatus.ReadingLun -> stringResource(R.string.status_reading_lun_partition_tables, s.index)
            }
            if (statusText != null) Text(statusText, color = Color(0xFF00BCD4), fontSize = 13.sp)
            OutlinedTextField(
                value = query, onValueChange = { query = it }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.hint_search_partition)) }
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1.4f).testTag("partition_list"), state = listState) {
                items(count = rows.size, key = { rowKey(it) ?: it }, contentType = ItemTypeLambda(rows)) { index ->
                    partitionRowItem(this, index)
                }
            }
        }
    }

    SideMenuEdge(viewModel, showMenu, onUfs = onUfsTools, onEmmc = onEmmcTools, onSettings = onSettings)
    }

    // ── Dialogs ──
    if (showLogActions.value) {
        AlertDialog(
            onDismissRequest = { showLogActions.value = false },
            confirmButton = {
                TextButton(onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("Logs", combinedLog.text))
                    showLogActions.value = false
                }) { Text(stringResource(R.string.btn_copy_logs)) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.clearLogs(); showLogActions.value = false }) { Text(stringResource(R.string.btn_clear_logs)) }
            }
        )
    }
    val selected = selectedPartition.value
    // Hidden while an operation runs; a read keeps the selection until ReadEventCollector clears it.
    if (selected != null && partitionOp == null) {
        AlertDialog(
            onDismissRequest = { selectedPartition.value = null },
            title = { Text(selected.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${selected.range}  ${selected.size}", fontFamily = FontFamily.Monospace, fontSize = 13.sp)
                    Button(onClick = { viewModel.readPartition(selected) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.btn_read_partition)) }
                    Button(onClick = { writeTarget = selected; selectedPartition.value = null }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.btn_write_partition)) }
                    Button(onClick = { eraseTarget = selected; selectedPartition.value = null }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.btn_erase_partition)) }
                }
            },
            confirmButton = { TextButton(onClick = { selectedPartition.value = null }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    writeTarget?.let { target ->
        val uri = writeUri
        val fileName = remember(uri) { uri?.let { displayName(context, it) } }
        AlertDialog(
            onDismissRequest = { writeTarget = null; writeUri = null },
            title = { Text(stringResource(R.string.btn_write_partition)) },
            text = { Text(if (uri == null) target.name else stringResource(R.string.msg_write_to_partition, fileName ?: "", target.name)) },
            confirmButton = {
                if (uri == null) TextButton(onClick = { filePicker.launch(arrayOf("*/*")) }) { Text(stringResource(R.string.btn_choose_file)) }
                else TextButton(onClick = { viewModel.writePartition(target, uri); writeTarget = null; writeUri = null }) { Text(stringResource(R.string.btn_ok)) }
            },
            dismissButton = { TextButton(onClick = { writeTarget = null; writeUri = null }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    eraseTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { eraseTarget = null },
            title = { Text(stringResource(R.string.btn_erase_partition)) },
            text = { Text(stringResource(R.string.msg_erase_partition_confirm, target.name)) },
            confirmButton = { TextButton(onClick = { viewModel.erasePartition(target); eraseTarget = null }) { Text(stringResource(R.string.btn_erase_confirm)) } },
            dismissButton = { TextButton(onClick = { eraseTarget = null }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
    partitionOp?.let { op ->
        AlertDialog(
            onDismissRequest = { },
            title = { Text(stringResource(op.labelRes, op.name)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    LinearProgressIndicator(progress = { if (op.totalBytes > 0) op.doneBytes.toFloat() / op.totalBytes else 0f }, modifier = Modifier.fillMaxWidth())
                    Text("${op.doneBytes / 1024} / ${op.totalBytes / 1024} KiB", fontSize = 13.sp)
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.cancelPartitionOp() }) { Text(stringResource(R.string.btn_cancel_op)) } }
        )
    }
    val slotQuestion = when (pendingSlotAction.value) {
        BOOT_SLOT_TAG -> "Switch to the other boot slot?"
        UFS_BOOT_LUN_TAG -> "Switch boot LUN?"
        else -> null
    }
    if (slotQuestion != null) {
        AlertDialog(
            onDismissRequest = { pendingSlotAction.value = null },
            text = { Text(slotQuestion) },
            confirmButton = {
                TextButton(onClick = {
                    if (pendingSlotAction.value == BOOT_SLOT_TAG) viewModel.switchBootSlot() else viewModel.switchBootLun()
                    pendingSlotAction.value = null
                }) { Text(stringResource(R.string.btn_ok)) }
            },
            dismissButton = { TextButton(onClick = { pendingSlotAction.value = null }) { Text(stringResource(R.string.btn_cancel)) } }
        )
    }
}

/** The chosen file's display name, or the URI's last segment when the provider gives none. */
private fun displayName(context: Context, uri: Uri): String =
    runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: uri.toString()
