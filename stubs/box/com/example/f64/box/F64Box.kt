/*
 * Stands in for the F64 box itself: a BLE peripheral named F64-0001 that Robolectric's Bluetooth
 * shadows let the app find and connect to, and the box firmware behind it. Requests written to
 * f642 are joined by their length (op u8, length u32le, payload) and answered from the box's own
 * state: the chip in its socket (UfsChip, EmmcChip or none, chosen by the system property
 * f64.chip = ufs | emmc | none; f64.slots = qti | misc), the settings last sent and a UART line fed
 * from stubs/box/uart.txt. Replies (op, status, lz4, rawLength u32le, length u32le, payload; lz4
 * when Lz4Min makes a payload over 256 bytes smaller) go back as f641 notifications of at most
 * MTU - 3 bytes, each posted to the main looper after the previous one was delivered.
 */
package com.example.f64.box

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.example.f64.DeviceSettings
import com.example.f64.Lz4Min
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Modifier
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

class F64Box private constructor(val chip: Chip?, private val app: Application) {
    val address = ADDRESS
    /** While true the box takes requests and answers none (the app's timeout path). */
    var mute = false
    /** The DeviceSettings values (all 34 fields, in declared order) of the last SETTINGS request. */
    var settings: LongArray? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private lateinit var device: BluetoothDevice
    private var gatt: BluetoothGatt? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var mtu = 23
    private val rx = ByteArrayOutputStream()
    private val tx = ArrayDeque<ByteArray>()
    private var sending = false
    private var uartOn = false
    private var uartLine = 0
    private val uart: List<String> by lazy {
        File("stubs/box/uart.txt").takeIf { it.exists() }?.readLines().orEmpty()
    }

    fun readBlocks(lun: Int, lba: Long, blocks: Int): ByteArray = chip!!.unit(lun)!!.read(lba, blocks)
    fun attribute(idn: Int): Long = chip?.attribute(idn) ?: 0
    fun flag(idn: Int): Boolean = chip?.flag(idn) ?: false

    /** Link lost: the app sees its connection drop (status 8, supervision timeout). */
    fun disconnect() {
        val g = gatt ?: return
        detach(g)
        Shadow.extract<ShadowBluetoothGatt>(g).gattCallback
            ?.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** What the scan reports: the name and the 16-bit service UUID 0xF640 in the advertisement. */
    internal fun scanResult(): ScanResult {
        val adv = byteArrayOf(2, 1, 6, 3, 3, 0x40, 0xF6.toByte(), (NAME.length + 1).toByte(), 9) + NAME.toByteArray()
        return ScanResult(device, ScanRecord.parseFromBytes(adv), -52, SystemClock.elapsedRealtimeNanos())
    }

    /** connectGatt reached the box: offer the service and report the connection from the looper. */
    internal fun attach(g: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(g)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notify = BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, PERMISSION_READ)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
        service.addCharacteristic(notify)
        service.addCharacteristic(BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, PERMISSION_WRITE))
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        shadow.setPhy(BluetoothDevice.PHY_LE_1M, BluetoothDevice.PHY_LE_1M)
        gatt = g; notifyChar = notify; mtu = 23
        rx.reset(); tx.clear()
        main.post { if (gatt === g) shadow.notifyConnection(ADDRESS) }
    }

    internal fun detach(g: BluetoothGatt) {
        if (gatt !== g) return
        gatt = null; notifyChar = null
        rx.reset(); tx.clear()
    }

    internal fun mtuRequested(g: BluetoothGatt, value: Int) { if (gatt === g) mtu = minOf(value, 517) }

    /** One packet written to f642; a complete request is answered, a partial one waits for more. */
    internal fun received(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray?) {
        if (gatt !== g || c.uuid != WRITE || value == null) return
        rx.write(value)
        while (rx.size() >= 5) {
            val buf = rx.toByteArray()
            val len = ByteBuffer.wrap(buf, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
            if (buf.size < 5 + len) return
            rx.reset()
            rx.write(buf, 5 + len.toInt(), buf.size - 5 - len.toInt())
            if (!mute) reply(buf[0].toInt() and 0xFF, buf.copyOfRange(5, 5 + len.toInt()))
        }
    }

    private fun reply(op: Int, payload: ByteArray) {
        val (status, raw) = try {
            answer(op, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN))
        } catch (e: java.nio.BufferUnderflowException) {
            2 to ByteArray(0)
        }
        val packed = if (raw.size > 256) Lz4Min.compressOrNull(raw) else null
        val body = packed ?: raw
        val frame = ByteBuffer.allocate(11 + body.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(op.toByte()).put(status.toByte()).put(if (packed != null) 1 else 0)
            .putInt(raw.size).putInt(body.size).put(body).array()
        val size = minOf(mtu, 515) - 3
        for (i in frame.indices step size) tx.addLast(frame.copyOfRange(i, minOf(frame.size, i + size)))
        if (!sending) { sending = true; main.post(::sendNext) }
    }

    private fun sendNext() {
        val g = gatt
        val c = notifyChar
        val packet = tx.removeFirstOrNull()
        if (g == null || c == null || packet == null) { sending = false; return }
        // A real box can only notify once the app has enabled notifications in the CCCD.
        if (c.getDescriptor(CCCD)?.value?.firstOrNull()?.toInt()?.and(1) == 1)
            Shadow.extract<ShadowBluetoothGatt>(g).gattCallback?.onCharacteristicChanged(g, c, packet)
        main.post(::sendNext)
    }

    /** Status and payload for one request; the buffer holds the request payload. */
    private fun answer(op: Int, p: ByteBuffer): Pair<Int, ByteArray> {
        val none = ByteArray(0)
        return when (op) {
            0x01 -> 0 to (byteArrayOf(0x18) + "F64A0001\u0000".toByteArray() + "${chip?.socket ?: "UFS153"}\u0000".toByteArray())
            0x02 -> if (p.remaining() != SETTINGS_FIELDS * 4) 2 to none
                else { settings = LongArray(SETTINGS_FIELDS) { p.int.toLong() and 0xFFFFFFFFL }; 0 to none }
            0x03 -> chip?.let { 0 to byteArrayOf(it.kind.toByte()) + it.identify() } ?: (1 to none)
            0x04, 0x05 -> {
                val c = chip ?: return 1 to none
                val store = c.unit(p.get().toInt() and 0xFF)
                val lba = p.long
                val blocks = p.int.toLong() and 0xFFFFFFFFL
                if (store == null || !store.inRange(lba, blocks)) return 3 to none
                if (op == 0x04) return 0 to store.read(lba, blocks.toInt())
                val lz4 = p.get().toInt()
                val rawLength = p.int
                val data = ByteArray(p.remaining()).also { p.get(it) }
                val bytes = (if (lz4 == 1) Lz4Min.decompressToSize(data, rawLength) else data)
                if (bytes == null || bytes.size.toLong() != blocks * store.blockSize) return 2 to none
                store.write(lba, bytes)
                0 to none
            }
            0x06 -> (chip ?: return 1 to none).let { c ->
                val idn = p.get().toInt() and 0xFF
                (if (c.writeAttribute(idn, p.int.toLong() and 0xFFFFFFFFL)) 0 else 2) to none
            }
            0x07, 0x08 -> (if (chip?.writeFlag(p.get().toInt() and 0xFF, op == 0x07) == true) 0 else 2) to none
            0x09 -> { uartOn = true; uartLine = 0; 0 to none }
            0x0A -> {
                val lines = if (uartOn) uart.drop(uartLine).take(3) else emptyList()
                uartLine += lines.size
                0 to lines.joinToString("") { "$it\r\n" }.toByteArray()
            }
            0x0B -> { uartOn = false; 0 to none }
            else -> 0xFF to none
        }
    }

    companion object {
        const val NAME = "F64-0001"
        const val ADDRESS = "F6:40:00:00:00:01"
        val SERVICE: UUID = UUID.fromString("0000f640-0000-1000-8000-00805f9b34fb")
        val NOTIFY: UUID = UUID.fromString("0000f641-0000-1000-8000-00805f9b34fb")
        val WRITE: UUID = UUID.fromString("0000f642-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val SETTINGS_FIELDS = DeviceSettings::class.java.declaredFields.count { !Modifier.isStatic(it.modifiers) }

        /**
         * The box installed in this test, which the Gatt and scanner shadows talk to; a box left
         * from an earlier test (another Application) does not count.
         */
        @JvmStatic
        var current: F64Box? = null
            get() = field?.takeIf { it.app === RuntimeEnvironment.getApplication() }
            private set

        /**
         * Puts a box in range: Bluetooth on, scan and connect permissions granted, the scan finds
         * it (also for scans already running) and connectGatt to its address reaches it.
         */
        fun install(
            app: Application,
            chip: String = System.getProperty("f64.chip", "ufs"),
            slots: String = System.getProperty("f64.slots", "qti"),
        ): F64Box {
            val box = F64Box(when (chip) { "emmc" -> EmmcChip(slots); "none" -> null; else -> UfsChip(slots) }, app)
            current = box
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
            val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
            shadowOf(adapter).setEnabled(true)
            box.device = adapter.getRemoteDevice(ADDRESS)
            shadowOf(box.device).setName(NAME)
            shadowOf(box.device).setGattConnectionInterceptor { g -> current?.attach(g) }
            for (cb in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) box.main.post {
                cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, box.scanResult())
            }
            return box
        }
    }
}
