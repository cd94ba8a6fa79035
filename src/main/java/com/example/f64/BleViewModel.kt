/*
 * Shared constants for this package: byte bounds for partition reads and writes, a zero-fill cap,
 * entry tags, and the UFS option labels. BleViewModel holds the app's MyBleManager and speaks the
 * F64 box protocol through it: one request at a time (op u8, length u32le, payload) answered by one
 * reply joined from f641 notifications (op, status, lz4, rawLength u32le, length u32le, payload).
 */
package com.example.f64

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import no.nordicsemi.android.ble.observer.ConnectionObserver
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * 1024 × 1024 × 1024 bytes is 1 GiB; the minimum below is 4 KiB.
 */
internal const val MAX_PARTITION_RW_BYTES = 1024L * 1024 * 1024

internal const val MIN_PARTITION_RW_BYTES = 4096L

internal const val UFS_BOOT_LUN_TAG = "UFS_BOOT_LUN"

internal const val UFS_REF_CLOCK_TAG = "UFS_REF_CLOCK"

// Display labels for the UFS boot LUN and reference clock choices.
val BOOT_LUN_ITEMS = listOf("Not Enabled", "Boot LU A", "Boot LU B")

val REF_CLOCK_ITEMS = listOf("19.2 MHz", "26 MHz", "38.4 MHz", "52 MHz")

internal const val MAX_ZERO_FILL_BYTES = 2L * 1024 * 1024

internal const val BOOT_SLOT_TAG = "BOOT_SLOT"

/** The runtime permissions a BLE scan and connection need on this Android version. */
internal val BLE_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

/** Quick Set values read from the last IDENTIFY dump; busyIdn is the IDN of the write in progress. */
data class QuickSetState(
    val busyIdn: Int? = null,
    val bootLunEn: Int? = null,
    val refClkFreq: Int? = null,
    val activeIccLevel: Int? = null,
    val purgeEnable: Int? = null
)

/** A running partition read, write or erase; labelRes is op_reading, op_writing or op_erasing. */
data class PartitionOp(val labelRes: Int, val name: String, val doneBytes: Long, val totalBytes: Long)

/** A reply whose status byte is not 0; status 1 to IDENTIFY means the socket is empty. */
class BoxStatusException(val op: Int, val status: Int) :
    java.io.IOException("Box refused op 0x%02X (status %d)".format(op, status))

class BleViewModel(application: android.app.Application) : androidx.lifecycle.AndroidViewModel(application) {
    sealed class UartEvent {
        object Started : UartEvent()
        object Stopped : UartEvent()
    }

    private val app get() = getApplication<android.app.Application>()
    private val bleManager = MyBleManager(application)

    private val _devices = MutableStateFlow<List<BleDevice>>(emptyList())
    val devices: StateFlow<List<BleDevice>> = _devices
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val _socketInfo = MutableStateFlow(SocketInfo())
    val socketInfo: StateFlow<SocketInfo> = _socketInfo
    private val _deviceSettings = MutableStateFlow(DeviceSettings())
    val deviceSettings: StateFlow<DeviceSettings> = _deviceSettings
    private val _emmcAutoReconnect = MutableStateFlow(false)
    val emmcAutoReconnect: StateFlow<Boolean> = _emmcAutoReconnect
    private val _logTextSize = MutableStateFlow(12)
    val logTextSize: StateFlow<Int> = _logTextSize
    private val _partitionTextSize = MutableStateFlow(13)
    val partitionTextSize: StateFlow<Int> = _partitionTextSize
    private val _menuOpenedInSession = MutableStateFlow(false)
    val menuOpenedInSession: StateFlow<Boolean> = _menuOpenedInSession
    private val _uartLogs = MutableStateFlow<List<AnnotatedString>>(emptyList())
    val uartLogs: StateFlow<List<AnnotatedString>> = _uartLogs
    private val _ufsRawDump = MutableStateFlow<String?>(null)
    val ufsRawDump: StateFlow<String?> = _ufsRawDump
    private val _emmcRawDump = MutableStateFlow<String?>(null)
    val emmcRawDump: StateFlow<String?> = _emmcRawDump
    private val _bootLun = MutableStateFlow<Int?>(null)
    val bootLun: StateFlow<Int?> = _bootLun
    private val _partitionRows = MutableStateFlow<List<PartitionRow>>(emptyList())
    val partitionRows: StateFlow<List<PartitionRow>> = _partitionRows
    private val _scanStatus = MutableStateFlow<PartitionScanStatus?>(null)
    val scanStatus: StateFlow<PartitionScanStatus?> = _scanStatus
    private val _scanBusy = MutableStateFlow(false)
    val scanBusy: StateFlow<Boolean> = _scanBusy
    private val _partitionOp = MutableStateFlow<PartitionOp?>(null)
    val partitionOp: StateFlow<PartitionOp?> = _partitionOp
    private val _readEvents = MutableSharedFlow<PartitionReadEvent>(extraBufferCapacity = 8)
    val readEvents: SharedFlow<PartitionReadEvent> = _readEvents
    private val _quickSetState = MutableStateFlow(QuickSetState())
    val quickSetState: StateFlow<QuickSetState> = _quickSetState
    private val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val toastEvents: SharedFlow<String> = _toastEvents
    private val _uartRunning = MutableStateFlow(false)
    val uartRunning: StateFlow<Boolean> = _uartRunning
    private val _uartEvents = MutableSharedFlow<UartEvent>(extraBufferCapacity = 8)
    val uartEvents: SharedFlow<UartEvent> = _uartEvents

    /** Blocks per READ request; a chunk of a larger read. */
    val maxLbaBlocksPerRead = 16

    // The box's reply being joined from notifications, the request waiting for it, and its op.
    private val rx = java.io.ByteArrayOutputStream()
    private var pending: CompletableDeferred<ByteArray>? = null
    private var pendingOp = 0
    private val requestLock = Mutex()
    private var userDisconnect = false

    // What the last IC search and partition scan found.
    private var chipDump: ByteArray? = null
    private var ufsInfo: UfsDeviceInfo? = null
    private var emmcPartitions: List<EmmcPartition> = emptyList()
    private var bootSlotScheme = BootSlotScheme.NONE
    private var activeSlot: Int? = null
    private var slotLun = 0
    private var slotGpt: GptResult? = null
    private var miscRow: PartitionRow.Partition? = null
    private var opJob: Job? = null
    private var uartJob: Job? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val record = result.scanRecord
            val f64 = record?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true
            val name = record?.deviceName ?: runCatching { result.device.name }.getOrNull()
            if (!f64 && name?.startsWith("F64") != true) return
            val device = BleDevice(name ?: "F64", result.device.address, result.rssi)
            _devices.value = _devices.value.filter { it.address != device.address } + device
        }
    }

    init {
        viewModelScope.launch {
            bleManager.characteristicValueUpdates.collect { (chr, bytes) ->
                if (chr.uuid == NOTIFY_UUID) onNotify(bytes)
            }
        }
        bleManager.setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {}
            override fun onDeviceConnected(device: BluetoothDevice) {}
            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                toast("Connection failed ($reason)")
            }
            override fun onDeviceReady(device: BluetoothDevice) {}
            override fun onDeviceDisconnecting(device: BluetoothDevice) {}
            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                _connected.value = false
                appendLog("Disconnected from ${device.address}", Color(0xFFFF8A65))
                if (_emmcAutoReconnect.value && !userDisconnect) {
                    viewModelScope.launch { delay(1000); connectDevice(device) }
                }
            }
        })
    }

    // ── Scan and connect ──

    /** Starts a BLE scan for boxes; false when Bluetooth is missing, off or not permitted. */
    fun startScan(): Boolean {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return false
        if (BLE_PERMISSIONS.any { ContextCompat.checkSelfPermission(app, it) != PackageManager.PERMISSION_GRANTED }) return false
        if (!adapter.isEnabled) return false
        val scanner = adapter.bluetoothLeScanner ?: return false
        _devices.value = emptyList()
        scanner.stopScan(scanCallback)
        scanner.startScan(scanCallback)
        return true
    }

    fun connect(device: BleDevice) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return
        runCatching { adapter.bluetoothLeScanner?.stopScan(scanCallback) }
        connectDevice(adapter.getRemoteDevice(device.address))
    }

    private fun connectDevice(device: BluetoothDevice) {
        userDisconnect = false
        bleManager.connect(device)
            .retry(2, 200)
            .done { viewModelScope.launch { onConnected(device) } }
            .enqueue()
    }

    private suspend fun onConnected(device: BluetoothDevice) {
        val info = runCatching { request(OP_INFO) }.getOrElse {
            toast("No answer from ${device.address}: ${it.message}")
            return
        }
        val flags = info.firstOrNull()?.toInt() ?: 0
        val strings = String(info, 1, maxOf(0, info.size - 1), Charsets.US_ASCII).split('\u0000')
        _socketInfo.value = SocketInfo(
            serial = strings.getOrNull(0), type = strings.getOrNull(1),
            emmc1BitOnly = flags and 1 != 0, ufsForceDoutSwap = flags and 2 != 0,
            ufsForceDinSwap = flags and 4 != 0, supportsSpr = flags and 8 != 0,
            supportsClkBooster = flags and 16 != 0
        )
        appendLog("Connected to ${device.address}, socket ${strings.getOrNull(1)}, serial ${strings.getOrNull(0)}", Color(0xFF8BC34A))
        _connected.value = true
    }

    // ── The box protocol ──

    /** Joins notifications into one reply by its length and completes the waiting request. */
    private fun onNotify(bytes: ByteArray) {
        rx.write(bytes)
        val buf = rx.toByteArray()
        if (buf.size < REPLY_HEADER) return
        val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
        val length = bb.getInt(7)
        if (buf.size < REPLY_HEADER + length) return
        rx.reset()
        val d = pending ?: return
        val op = buf[0].toInt() and 0xFF
        val status = buf[1].toInt() and 0xFF
        val payload = buf.copyOfRange(REPLY_HEADER, REPLY_HEADER + length)
        when {
            op != pendingOp -> return
            status != 0 -> d.completeExceptionally(BoxStatusException(op, status))
            buf[2].toInt() == 1 -> Lz4Min.decompressToSize(payload, bb.getInt(3))?.let { d.complete(it) }
                ?: d.completeExceptionally(java.io.IOException("Bad LZ4 reply to op 0x%02X".format(op)))
            else -> d.complete(payload)
        }
    }

    /**
     * Sends one request and returns the reply's payload. A cancelled caller sends nothing more, but a
     * request once sent is waited for, so no late reply is taken for the next request's.
     */
    internal suspend fun request(op: Int, payload: ByteArray = ByteArray(0), timeoutMs: Long = 5000): ByteArray =
        requestLock.withLock {
            currentCoroutineContext().ensureActive()
            withContext(NonCancellable) {
                val chr = bleManager.services.value.flatMap { it.characteristics }.firstOrNull { it.uuid == WRITE_UUID }
                    ?: throw java.io.IOException("Not connected")
                val deferred = CompletableDeferred<ByteArray>()
                rx.reset()
                pendingOp = op
                pending = deferred
                try {
                    val frame = ByteBuffer.allocate(5 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                        .put(op.toByte()).putInt(payload.size).put(payload).array()
                    bleManager.writeChar(chr, frame)
                    withTimeout(timeoutMs) { awaitResponse(deferred) }
                } finally {
                    pending = null
                }
            }
        }

    suspend fun readUfsLbaChunk(lun: Int, lba: Long, blocks: Int): ByteArray? = runCatching {
        request(OP_READ, ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN)
            .put(lun.toByte()).putLong(lba).putInt(blocks).array())
    }.onFailure {
        if (it is CancellationException) throw it
        appendLog("Read LUN $lun LBA $lba failed: ${it.message}", ERROR_COLOR)
    }.getOrNull()

    /** Reads [count] blocks from [lba] in chunks of maxLbaBlocksPerRead; null when a chunk fails. */
    private suspend fun readBlocks(lun: Int, lba: Long, count: Int): ByteArray? {
        val out = java.io.ByteArrayOutputStream()
        var done = 0
        while (done < count) {
            val n = minOf(maxLbaBlocksPerRead, count - done)
            out.write(readUfsLbaChunk(lun, lba + done, n) ?: return null)
            done += n
        }
        return out.toByteArray()
    }

    /** Writes whole blocks, LZ4-compressed where that saves bytes. */
    private suspend fun writeBlocks(lun: Int, lba: Long, blockBytes: Int, data: ByteArray) {
        val packed = Lz4Min.compressOrNull(data)
        val body = packed ?: data
        request(OP_WRITE, ByteBuffer.allocate(18 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(lun.toByte()).putLong(lba).putInt(data.size / blockBytes)
            .put((if (packed != null) 1 else 0).toByte()).putInt(data.size).put(body).array(), 15000)
    }

    // ── Settings and simple state ──

    /** Keeps the new settings and sends every field, in declared order, to the box. */
    fun updateSettings(settings: DeviceSettings) {
        _deviceSettings.value = settings
        if (!_connected.value) return
        val fields = DeviceSettings::class.java.methods.filter { it.name.matches(Regex("component\\d+")) }
            .sortedBy { it.name.removePrefix("component").toInt() }
        val bb = ByteBuffer.allocate(fields.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        fields.forEach { bb.putInt((it.invoke(settings) as Number).toInt()) }
        viewModelScope.launch {
            runCatching { request(OP_SETTINGS, bb.array()) }.onFailure { toast("Settings not sent: ${it.message}") }
        }
    }

    fun setEmmcAutoReconnect(enabled: Boolean) { _emmcAutoReconnect.value = enabled }
    fun setLogTextSize(size: Int) { _logTextSize.value = size }
    fun setPartitionTextSize(size: Int) { _partitionTextSize.value = size }
    fun markMenuOpened() { _menuOpenedInSession.value = true }
    fun clearLogs() { _uartLogs.value = emptyList() }

    private fun toast(message: String) { _toastEvents.tryEmit(message) }

    private fun appendLog(text: String, color: Color = Color(0xFFFFFBF0)) {
        _uartLogs.value = _uartLogs.value + AnnotatedString(text, SpanStyle(color = color))
    }

    /** A log line whose value is a tap target carrying [tag], as awaitLogAndSlotTap reads it. */
    private fun appendTagged(label: String, value: String, tag: String) {
        _uartLogs.value = _uartLogs.value + buildAnnotatedString {
            withStyle(SpanStyle(color = Color(0xFF008080))) { append(label) }
            pushStringAnnotation(tag, tag)
            withStyle(SpanStyle(color = Color(0xFF3FCAFC), fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline)) { append(value) }
            pop()
        }
    }

    fun appendQuickSetDebug(tag: String, message: String) = appendLog("[$tag] $message", Color(0xFF9E9E9E))

    /** 16 bytes a line: offset, hex and printable ASCII. */
    fun formatHexDump(bytes: ByteArray): String = bytes.toList().chunked(16).mapIndexed { i, row ->
        "%04X: %-48s %s".format(i * 16, row.joinToString(" ") { "%02X".format(it) },
            row.joinToString("") { b -> if (b in 0x20..0x7E) b.toInt().toChar().toString() else "." })
    }.joinToString("\n")

    // ── IC search ──

    fun startIcSearch() {
        if (!_connected.value) { toast("Not connected"); return }
        viewModelScope.launch { if (identify()) scanPartitions() }
    }

    /** IDENTIFY: logs the chip's report; false when there is no chip or no answer. */
    private suspend fun identify(): Boolean {
        appendLog("IC search…", Color(0xFFFCCA4B))
        val reply = try {
            request(OP_IDENTIFY, timeoutMs = 10000)
        } catch (e: Exception) {
            val msg = if ((e as? BoxStatusException)?.status == 1) "No IC detected in the socket" else "IC search failed: ${e.message}"
            appendLog(msg, ERROR_COLOR)
            toast(msg)
            return false
        }
        val dump = reply.copyOfRange(1, reply.size)
        chipDump = dump
        if (reply[0].toInt() == KIND_UFS) showUfs(dump) else showEmmc(dump)
        return true
    }

    private fun showUfs(dump: ByteArray) {
        val info = UfsParser.parseUfsDeviceInfo(dump)
        ufsInfo = info
        emmcPartitions = emptyList()
        listOf(UfsParser.buildUfsLogLines(info), UfsParser.buildUfsPartitionLines(info),
            UfsParser.buildUfsHealthLines(info), UfsParser.buildUfsFeatureLines(info),
            UfsParser.buildUfsZonedLines(info), UfsParser.buildUfsHpbLines(info), UfsParser.buildUfsUmLines(info))
            .flatten().forEach { appendLog(it.text, logColor(it.colorId)) }
        val missing = UfsParser.missingDescriptors(dump)
        if (missing.isNotEmpty()) appendLog("Missing descriptors: ${missing.joinToString()}", ERROR_COLOR)
        _ufsRawDump.value = UfsRawDump.build(dump)
        _emmcRawDump.value = null
        applyAttributes(dump)
        appendTagged("Boot LUN: ", bootLunText(dump), UFS_BOOT_LUN_TAG)
        appendTagged("Reference Clock: ", refClockText(dump), UFS_REF_CLOCK_TAG)
    }

    private fun bootLunText(dump: ByteArray) = UfsParser.attributeLowByte(dump, 0).let { BOOT_LUN_ITEMS.getOrElse(it) { _ -> "Unknown ($it)" } }
    private fun refClockText(dump: ByteArray) = UfsParser.attributeLowByte(dump, 10).let { REF_CLOCK_ITEMS.getOrElse(it) { _ -> "Unknown ($it)" } }

    /** Takes the boot LUN, Quick Set values and the explorer's boot LUN and clock rows from a UFS dump. */
    private fun applyAttributes(dump: ByteArray) {
        _bootLun.value = UfsParser.attributeLowByte(dump, 0)
        _quickSetState.value = _quickSetState.value.copy(bootLunEn = UfsParser.attributeLowByte(dump, 0),
            refClkFreq = UfsParser.attributeLowByte(dump, 10), activeIccLevel = UfsParser.attributeLowByte(dump, 3),
            purgeEnable = dump[6].toInt() and 1)
        _partitionRows.value = _partitionRows.value.map {
            when ((it as? PartitionRow.Info)?.clickTag) {
                UFS_BOOT_LUN_TAG -> (it as PartitionRow.Info).copy(value = bootLunText(dump))
                UFS_REF_CLOCK_TAG -> (it as PartitionRow.Info).copy(value = refClockText(dump))
                else -> it
            }
        }
    }

    /** eMMC: CID 16 + CSD 16 + EXT_CSD 512 bytes; the hardware partitions come from EXT_CSD. */
    private fun showEmmc(dump: ByteArray) {
        val cid = dump.copyOfRange(0, 16)
        val csd = dump.copyOfRange(16, 32)
        val ext = dump.copyOfRange(32, 544)
        _bootLun.value = null
        _ufsRawDump.value = null
        _emmcRawDump.value = "CID:\n${formatHexDump(cid)}\n\nCSD:\n${formatHexDump(csd)}\n\nEXT_CSD:\n${formatHexDump(ext)}"
        val name = String(cid, 3, 6, Charsets.US_ASCII).trim()
        appendLog("eMMC: manufacturer 0x%02X, product %s, EXT_CSD rev %d".format(cid[0], name, ext[192]), Color(0xFF3FCAFC))
        val userBlocks = ByteBuffer.wrap(ext, 212, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
        val bootBytes = (ext[226].toLong() and 0xFF) * 128 * 1024
        val rpmbBytes = (ext[168].toLong() and 0xFF) * 128 * 1024
        emmcPartitions = listOf(
            EmmcPartition(0, "USER", userBlocks, userBlocks * 512),
            EmmcPartition(1, "BOOT1", bootBytes / 512, bootBytes),
            EmmcPartition(2, "BOOT2", bootBytes / 512, bootBytes),
            EmmcPartition(3, "RPMB", rpmbBytes / 512, rpmbBytes)
        ).filter { it.sizeBytes > 0 }
        appendLog("eMMC Hardware Partitions:", Color(0xFFFCCA4B))
        emmcPartitions.forEach { appendLog("   ${it.name}: ${sizeText(it.sizeBytes)} (${it.blockCount} blocks)", Color(0xFFE0E0E0)) }
    }

    // ── Partition explorer ──

    private class ScanUnit(val lun: Int, val name: String?, val blockBytes: Int, val blockCount: Long)

    /** Reads every LUN's GPT (re-reading when truncated), the boot slot and the Android version. */
    private suspend fun scanPartitions() {
        val dump = chipDump ?: return
        _scanBusy.value = true
        _scanStatus.value = PartitionScanStatus.ReadingPartitionTables
        val units = if (emmcPartitions.isEmpty()) ufsInfo!!.luns.map {
            ScanUnit(it.index, null, it.blockBytes.toInt(), it.blockCount)
        } else emmcPartitions.filter { it.access != 3 }.map { ScanUnit(it.access, it.name, 512, it.blockCount) }
        val rows = mutableListOf<PartitionRow>()
        val found = mutableListOf<PartitionRow.Partition>()
        bootSlotScheme = BootSlotScheme.NONE
        activeSlot = null
        for (u in units) {
            _scanStatus.value = PartitionScanStatus.ReadingLun(u.lun)
            rows += PartitionRow.LunHeader(u.lun, "0 - ${u.blockCount - 1}", sizeText(u.blockCount * u.blockBytes), u.name)
            var data = readBlocks(u.lun, 0, 2 + 16384 / u.blockBytes)
            var gpt = data?.let { GptParser.parse(it) }
            if (gpt != null && gpt.truncated && gpt.requiredBlocks > 0) {
                data = readBlocks(u.lun, 0, gpt.requiredBlocks)
                gpt = data?.let { GptParser.parse(it) }
            }
            val header = gpt?.header
            if (gpt == null || !gpt.isGpt || header == null) {
                rows += PartitionRow.GptNote(gpt?.error ?: "No GPT on this LUN")
                continue
            }
            rows += PartitionRow.GptStatus("Header CRC: ", header.headerCrcValid)
            rows += PartitionRow.GptStatus("Entries CRC: ", gpt.entriesCrcValid)
            val arrayBlocks = GptParser.entryArrayBlocks(header, gpt.blockSize)
            val backup = readBlocks(u.lun, header.alternateLba - arrayBlocks, arrayBlocks + 1)
            rows += PartitionRow.GptStatus("Backup GPT: ", backup != null && GptParser.parseBackup(backup, gpt.blockSize).valid)
            if (gpt.truncated) rows += PartitionRow.GptNote("Entry array truncated: ${gpt.entriesParsed} of ${header.numberOfPartitionEntries} read")
            gpt.partitions.filter { it.used }.forEach { p ->
                val row = PartitionRow.Partition(u.lun, p.name, "${p.firstLba} - ${p.lastLba}", sizeText(p.sizeBytes),
                    p.firstLba, p.lastLba, gpt.blockSize, p.sizeBytes, attributes = p.attributes)
                rows += row
                found += row
            }
            if (found.any { it.lun == u.lun && it.name == "boot_a" }) { slotLun = u.lun; slotGpt = gpt }
        }
        _scanStatus.value = PartitionScanStatus.ReadingBootSlot
        val bootA = found.firstOrNull { it.name == "boot_a" }
        val bootB = found.firstOrNull { it.name == "boot_b" }
        miscRow = found.firstOrNull { it.name == "misc" }
        val qti = if (bootA != null && bootB != null) BootSlotParser.qcomActiveSlot(bootA.attributes, bootB.attributes) else null
        if (qti != null) {
            bootSlotScheme = BootSlotScheme.QTI_GPT
            activeSlot = qti
        } else miscRow?.let { m ->
            activeSlot = readBlocks(m.lun, m.firstLba, miscBlocks(m))
                ?.let { BootSlotParser.miscActiveSlot(it) }
            if (activeSlot != null) bootSlotScheme = BootSlotScheme.MISC
        }
        _scanStatus.value = PartitionScanStatus.ReadingAndroidInfo
        val suffix = activeSlot?.let { "_" + ('a' + it) } ?: "_a"
        val vbmeta = found.firstOrNull { it.name == "vbmeta$suffix" } ?: found.firstOrNull { it.name == "vbmeta" }
        val props = vbmeta?.let { v ->
            readBlocks(v.lun, v.firstLba, minOf(v.lastLba - v.firstLba + 1, 65536L / v.blockBytes).toInt())
        }?.let { VbMetaParser.parse(it) }
        _partitionRows.value = infoRows(dump, props) + PartitionRow.Blank + rows
        activeSlot?.let { appendTagged("Active Boot Slot: ", BootSlotParser.slotText(it), BOOT_SLOT_TAG) }
        _scanStatus.value = null
        _scanBusy.value = false
    }

    /** Blocks from misc's start that hold the bootloader control block (0x800, 32 bytes). */
    private fun miscBlocks(m: PartitionRow.Partition) = (0x800 + 32 + m.blockBytes - 1) / m.blockBytes

    private fun infoRows(dump: ByteArray, props: VbMetaProperties?): List<PartitionRow> {
        val rows = mutableListOf<PartitionRow>()
        if (emmcPartitions.isEmpty()) {
            val info = ufsInfo!!
            rows += PartitionRow.Info("Device: ", "${info.manufacturerName} ${info.productName}".trim())
            rows += PartitionRow.Info("Boot LUN: ", bootLunText(dump), clickTag = UFS_BOOT_LUN_TAG)
            rows += PartitionRow.Info("Reference Clock: ", refClockText(dump), clickTag = UFS_REF_CLOCK_TAG)
        } else {
            rows += PartitionRow.Info("Device: ", "eMMC " + String(dump, 3, 6, Charsets.US_ASCII).trim())
        }
        activeSlot?.let { rows += PartitionRow.Info("Active Slot: ", BootSlotParser.slotText(it), clickTag = BOOT_SLOT_TAG) }
        props?.osVersion?.let { rows += PartitionRow.Info("Android Version: ", VbMetaParser.osVersionText(it)) }
        props?.securityPatch?.let { rows += PartitionRow.Info("Security Patch: ", it) }
        props?.fingerprint?.let { rows += PartitionRow.Info("Fingerprint: ", it, valueBold = false) }
        return rows
    }

    // ── Read, write and erase a partition ──

    fun readPartition(row: PartitionRow.Partition) = runOp {
        if (row.sizeBytes > MAX_PARTITION_RW_BYTES) {
            _readEvents.tryEmit(PartitionReadEvent.Error("${row.name} is larger than ${sizeText(MAX_PARTITION_RW_BYTES)}"))
            return@runOp
        }
        val temp = File(app.cacheDir, "${row.name}.part")
        val out = openPartitionStream(temp)
        try {
            var lba = row.firstLba
            while (lba <= row.lastLba) {
                _partitionOp.value = PartitionOp(R.string.op_reading, row.name, (lba - row.firstLba) * row.blockBytes, row.sizeBytes)
                val n = minOf(maxLbaBlocksPerRead.toLong(), row.lastLba - lba + 1).toInt()
                writePartitionData(out, readUfsLbaChunk(row.lun, lba, n) ?: throw java.io.IOException("LBA $lba not read"))
                lba += n
            }
            flushAndClose(out).getOrThrow()
            _readEvents.tryEmit(PartitionReadEvent.Success(savePartition(temp, row), row.name))
        } catch (e: CancellationException) {
            flushAndClose(out)
            deleteTempFile(temp)
            _readEvents.tryEmit(PartitionReadEvent.Cancelled)
        } catch (e: Exception) {
            flushAndClose(out)
            deletePartFile(temp)
            _readEvents.tryEmit(PartitionReadEvent.Error(e.message ?: e.toString()))
        }
    }

    /** Writes the chosen file from the partition's first LBA, the last block padded with zeros. */
    fun writePartition(row: PartitionRow.Partition, uri: Uri) = runOp {
        val resolver = app.contentResolver
        val emmc = emmcPartitions.isNotEmpty()
        val length = if (emmc) emmcFileLength(resolver, uri) else partitionFileLength(resolver, uri)
        when {
            length < MIN_PARTITION_RW_BYTES -> { toast("File is empty or smaller than ${sizeText(MIN_PARTITION_RW_BYTES)}"); return@runOp }
            length > row.sizeBytes || length > MAX_PARTITION_RW_BYTES -> { toast("File too large for ${row.name} (${sizeText(length)})"); return@runOp }
        }
        val input = (if (emmc) openEmmcStream(resolver, uri) else openPartitionStream(resolver, uri))
            ?: run { toast("Cannot open the file"); return@runOp }
        val roundBytes = maxLbaBlocksPerRead * row.blockBytes
        val buf = ByteArray(roundBytes)
        var lba = row.firstLba
        var done = 0L
        try {
            input.use {
                while (done < length) {
                    _partitionOp.value = PartitionOp(R.string.op_writing, row.name, done, length)
                    val filled = Ref.IntRef()
                    while (filled.element < roundBytes) {
                        val n = if (emmc) readEmmcChunk(input, buf, filled, roundBytes) else readPartitionChunk(input, buf, filled, roundBytes)
                        if (n < 0) break
                        filled.element += n
                    }
                    if (filled.element == 0) break
                    val blocks = (filled.element + row.blockBytes - 1) / row.blockBytes
                    buf.fill(0, filled.element, blocks * row.blockBytes)
                    writeBlocks(row.lun, lba, row.blockBytes, buf.copyOf(blocks * row.blockBytes))
                    lba += blocks
                    done += filled.element
                }
            }
            toast("Wrote ${sizeText(done)} to ${row.name}")
        } catch (e: CancellationException) {
            toast("Writing cancelled")
            throw e
        } catch (e: Exception) {
            toast("Write error: ${e.message}")
        }
        if (identify()) scanPartitions()
    }

    /** Zero-fills the partition in steps of at most MAX_ZERO_FILL_BYTES. */
    fun erasePartition(row: PartitionRow.Partition) = runOp {
        val step = (MAX_ZERO_FILL_BYTES / row.blockBytes)
        var lba = row.firstLba
        try {
            while (lba <= row.lastLba) {
                _partitionOp.value = PartitionOp(R.string.op_erasing, row.name, (lba - row.firstLba) * row.blockBytes, row.sizeBytes)
                val n = minOf(step, row.lastLba - lba + 1)
                writeBlocks(row.lun, lba, row.blockBytes, ByteArray((n * row.blockBytes).toInt()))
                lba += n
            }
            toast("Erased ${row.name}")
        } catch (e: CancellationException) {
            toast("Erasing cancelled")
            throw e
        } catch (e: Exception) {
            toast("Erase error: ${e.message}")
        }
    }

    fun cancelPartitionOp() { opJob?.cancel() }

    private fun runOp(block: suspend () -> Unit) {
        if (opJob?.isActive == true) return
        opJob = viewModelScope.launch {
            try { block() } finally { _partitionOp.value = null }
        }
    }

    // ── Boot slot and boot LUN ──

    /** Makes the other slot active: QTI by swapping the _a/_b GPT entries, else through misc. */
    fun switchBootSlot() {
        val current = activeSlot ?: return
        val target = 1 - current
        viewModelScope.launch {
            val result = runCatching {
                when (bootSlotScheme) {
                    BootSlotScheme.QTI_GPT -> switchQtiSlot()
                    BootSlotScheme.MISC -> {
                        val m = miscRow!!
                        val misc = readBlocks(m.lun, m.firstLba, miscBlocks(m)) ?: error("misc not read")
                        val out = BootSlotParser.setMiscActiveSlot(misc, target, current) ?: error("misc holds no valid control block")
                        writeBlocks(m.lun, m.firstLba, m.blockBytes, out)
                    }
                    BootSlotScheme.NONE -> error("no boot slot found")
                }
            }
            result.onSuccess { toast("Boot slot switched to ${BootSlotParser.slotText(target)}") }
                .onFailure { toast("Slot switch failed: ${it.message}") }
            if (identify()) scanPartitions()
        }
    }

    private suspend fun switchQtiSlot() {
        val gpt = slotGpt ?: error("no GPT")
        val header = gpt.header!!
        val bs = gpt.blockSize
        val arrayBlocks = GptParser.entryArrayBlocks(header, bs)
        val primary = readBlocks(slotLun, 0, (header.partitionEntryLba + arrayBlocks).toInt()) ?: error("GPT not read")
        val saved = switchQtiBootSlotPath(primary, "gpt_lun${slotLun}_before_slot_switch.bin")
        appendLog("Original GPT saved to $saved", Color(0xFF9E9E9E))
        if (GptParser.swapSlotPairs(primary, bs, (header.partitionEntryLba * bs).toInt(), bs) <= 0) error("no _a/_b pairs")
        writeBlocks(slotLun, 1, bs, primary.copyOfRange(bs, primary.size))
        val backupLba = header.alternateLba - arrayBlocks
        val backup = readBlocks(slotLun, backupLba, arrayBlocks + 1) ?: error("backup GPT not read")
        if (GptParser.swapSlotPairs(backup, arrayBlocks * bs, 0, bs) > 0) writeBlocks(slotLun, backupLba, bs, backup)
    }

    /** Switches bBootLunEn between Boot LU A (1) and Boot LU B (2). */
    fun switchBootLun() {
        val lun = _bootLun.value ?: return
        writeUfsAttribute(0, if (lun == 1) 2 else 1, "bBootLunEn")
    }

    // ── Quick Set ──

    /** Reads the attributes and flags again from the box, then logs LUN 0's first block. */
    fun loadQuickSetAttributes() {
        viewModelScope.launch {
            reloadQuickSet()
            if (chipDump != null && emmcPartitions.isEmpty()) readUfsLba(0, 0, 1)
        }
    }

    private suspend fun reloadQuickSet() {
        val reply = runCatching { request(OP_IDENTIFY, timeoutMs = 10000) }.getOrNull() ?: return
        if (reply[0].toInt() != KIND_UFS) return
        val dump = reply.copyOfRange(1, reply.size)
        chipDump = dump
        applyAttributes(dump)
        appendQuickSetDebug("QS", "bBootLunEn=%d bRefClkFreq=%d bActiveICCLevel=%d fPurgeEnable=%d".format(
            _quickSetState.value.bootLunEn, _quickSetState.value.refClkFreq,
            _quickSetState.value.activeIccLevel, _quickSetState.value.purgeEnable))
    }

    fun writeUfsAttribute(idn: Int, value: Int, name: String) = quickSetWrite(idn, name, "$name set to $value") {
        request(OP_ATTR_WRITE, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put(idn.toByte()).putInt(value).array())
    }

    fun setUfsFlag(idn: Int, name: String) = quickSetWrite(idn, name, "$name set") { request(OP_FLAG_SET, byteArrayOf(idn.toByte())) }

    fun setPurgeEnableOff() = quickSetWrite(6, "fPurgeEnable", "fPurgeEnable cleared") { request(OP_FLAG_CLEAR, byteArrayOf(6)) }

    private fun quickSetWrite(idn: Int, name: String, done: String, write: suspend () -> ByteArray) {
        _quickSetState.value = _quickSetState.value.copy(busyIdn = idn)
        viewModelScope.launch {
            runCatching { write() }
                .onSuccess { toast(done) }
                .onFailure { toast("$name write failed: ${it.message}") }
            reloadQuickSet()
            _quickSetState.value = _quickSetState.value.copy(busyIdn = null)
        }
    }

    // ── UART log ──

    fun startUart() {
        if (_uartRunning.value) return
        viewModelScope.launch {
            runCatching { request(OP_UART_START) }.onFailure { toast("UART start failed: ${it.message}"); return@launch }
            _uartRunning.value = true
            appendLog("Scanning UART Debug Logs…", Color(0xFFFCCA4B))
            _uartEvents.tryEmit(UartEvent.Started)
            uartJob = launch { uartScanLoop(500) }
        }
    }

    /** Appends what the target printed since the last poll, a log line per text line. */
    suspend fun pollUart() {
        val text = runCatching { request(OP_UART_READ) }.getOrNull() ?: return
        String(text, Charsets.UTF_8).lines().filter { it.isNotBlank() }.forEach { appendLog(it, Color(0xFFB2FF59)) }
    }

    fun stopUart() {
        uartJob?.cancel()
        viewModelScope.launch {
            runCatching { request(OP_UART_STOP) }
            _uartRunning.value = false
            appendLog("UART Stop Success", Color(0xFFFCCA4B))
            _uartEvents.tryEmit(UartEvent.Stopped)
        }
    }

    // ── Downloads ──

    /** Saves bytes under the app's Downloads/F64 folder and returns the file's path. */
    fun saveBytesToDownloadsF64(bytes: ByteArray, fileName: String): String =
        File(downloadsF64(), fileName).apply { writeBytes(bytes) }.absolutePath

    /** Moves a finished read into Downloads/F64 as <name>_lun<lun>.bin and returns its path. */
    fun saveToDownloadsF64(file: File, row: PartitionRow.Partition): String {
        val target = File(downloadsF64(), "${row.name}_lun${row.lun}.bin")
        file.copyTo(target, overwrite = true)
        deleteSourceFile(file)
        return target.absolutePath
    }

    private fun downloadsF64() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: app.filesDir, "F64").apply { mkdirs() }

    override fun onCleared() {
        userDisconnect = true
        bleManager.disconnect().enqueue()
    }

    private companion object {
        val SERVICE_UUID: UUID = UUID.fromString("0000f640-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000f641-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000f642-0000-1000-8000-00805f9b34fb")
        const val REPLY_HEADER = 11
        const val KIND_UFS = 1
        const val OP_INFO = 0x01
        const val OP_SETTINGS = 0x02
        const val OP_IDENTIFY = 0x03
        const val OP_READ = 0x04
        const val OP_WRITE = 0x05
        const val OP_ATTR_WRITE = 0x06
        const val OP_FLAG_SET = 0x07
        const val OP_FLAG_CLEAR = 0x08
        const val OP_UART_START = 0x09
        const val OP_UART_READ = 0x0A
        const val OP_UART_STOP = 0x0B
        val ERROR_COLOR = Color(0xFFFF5252)

        fun sizeText(bytes: Long): String = when {
            bytes >= 1L shl 30 -> "%.2f GiB".format(bytes / (1L shl 30).toDouble())
            bytes >= 1L shl 20 -> "%.2f MiB".format(bytes / (1L shl 20).toDouble())
            bytes >= 1L shl 10 -> "%.2f KiB".format(bytes / 1024.0)
            else -> "$bytes B"
        }

        /** One colour per UfsLogLine.colorId, readable on the dark log. */
        fun logColor(id: Int): Color = when (id) {
            2 -> Color(0xFF3FCAFC)
            10 -> Color(0xFF8BC34A)
            11 -> Color(0xFFFCCA4B)
            18 -> Color(0xFFCFD8DC)
            51 -> Color(0xFFFFB74D)
            52 -> Color(0xFF80CBC4)
            53 -> Color(0xFFE0E0E0)
            54 -> Color(0xFFFF5252)
            55 -> Color(0xFFFF8A65)
            else -> Color(0xFFFFFBF0)
        }
    }
}
